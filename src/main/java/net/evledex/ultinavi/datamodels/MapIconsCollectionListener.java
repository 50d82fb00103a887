/*
 * Callbacks for a map pin: route to or from it, add it to the way points, the favourites or the
 * data, share it, ask whether it may be removed, and hear that it was removed or that the list was
 * cleared; the routing, adding and removal checks return a boolean.
 */
package net.evledex.ultinavi.datamodels;

/** The actions of a map pin's menu. */
public interface MapIconsCollectionListener {
	boolean OnMapIconsCollectionRouteToHere(MapIconsCollection collection, MapIcon pin);

	boolean OnMapIconsCollectionRouteFromHere(MapIconsCollection collection, MapIcon pin);

	boolean OnMapIconsCollectionAddPinToWayPointsList(MapIconsCollection collection, MapIcon pin);

	boolean OnMapIconsCollectionPinCanBeRemoved(MapIconsCollection collection, MapIcon pin);

	void OnMapIconsCollectionAddPinToFavourites(MapIconsCollection collection, MapIcon pin);

	void OnMapIconsCollectionAddPinToEvledexData(MapIconsCollection collection, MapIcon pin);

	void OnMapIconsCollectionSharePinSocial(MapIconsCollection collection, MapIcon pin);

	void OnMapIconsCollectionPinRemoved(MapIconsCollection collection, MapIcon pin);

	void OnMapIconsCollectionListCleared(MapIconsCollection collection);
}
