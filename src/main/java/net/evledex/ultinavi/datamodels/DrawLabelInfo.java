package net.evledex.ultinavi.datamodels;

/** A map label as the map engine hands it over: its text, world and lon/lat position, and its rule. */
public class DrawLabelInfo {

	/** The label templates of the map rules; the ordinal is the label's type. */
	public enum DrawTemplateType {
		DrawTemplateTypeUnknown,
		DrawTemplateTypeRoad,
		DrawTemplateTypeArea,
		DrawTemplateTypeCity,
		DrawTemplateTypePOI,
		DrawTemplateTypeCountry
	}

	public String text;
	public double centerX, centerY;
	public double locationX, locationY;
	public double angle;
	public int ruleIdx, minZoom, maxZoom;
	public int type = DrawTemplateType.DrawTemplateTypeUnknown.ordinal();
	public int scale = 1;
}
