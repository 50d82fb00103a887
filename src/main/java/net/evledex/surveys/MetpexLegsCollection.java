/*
 * Keeps a journey's legs in order, stamps each added leg with the collection's parentJourney, and
 * adds bounds-checked access and reordering.
 */
package net.evledex.surveys;

import java.util.Date;

import net.evledex.xmlparser.SaxXmlCollectionBase;
import net.evledex.xmlparser.SaxXmlObject;

@SaxXmlObject("legs")
public class MetpexLegsCollection extends SaxXmlCollectionBase<MetpexLeg>
{
	private static final long serialVersionUID = 1611293201287896080L;
	public MetpexJourney parentJourney = null;
	
	
	public void empty()
	{
		clear();
	}
	
	public int count() { return size(); }
	
	public MetpexLeg itemAt(int idx) 
	{
		// Returns null instead of throwing for an index outside 0 to count()-1.
		if (idx < 0 || idx >= count()) return null;
		return get(idx); 
	}
	
	@Override
	public boolean add(MetpexLeg aLeg)
	{
		// Legs keep the parentJourney value current at the moment they are added, so set it before
		// adding.
		aLeg.parentJourney = parentJourney;
		return super.add(aLeg);
	}


	public MetpexLeg add(String name, Date creationDate, MetpexLeg.TransportType transportType)
	{
		MetpexLeg leg = new MetpexLeg(name, creationDate, transportType);
		leg.parentJourney = parentJourney;
		add(leg);
		return leg;
	}

	public void moveLegFromIndex(int from, int to)
	{
		// to counts positions after the removal: moving 0 to 2 in A,B,C gives B,C,A.
		MetpexLeg leg = itemAt(from);
		remove(from);
		add(to, leg);
	}

	public void deleteItem(MetpexLeg aLeg)
	{
		remove(aLeg);
	}
}
