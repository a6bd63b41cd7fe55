/*
 * Wraps exactly one Google map shape (polyline, circle, marker, polygon, ground overlay or tile
 * overlay) and tags it with a type code. remove, setVisible and isVisible switch on that code to
 * reach the right field. Each constructor fills one field and sets overlayType; the other five
 * fields stay null.
 */
package com.bririrex.app.sdk.bz.map.modle;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;

public class VBaseOverlay {
	/**
	 * These codes are only compared inside this class, and every constructor picks one of them.
	 */
	private static final int OVERLAY_TYPE_LINE = 0x2001;
	private static final int OVERLAY_TYPE_CIRCLE = 0x2002;
	private static final int OVERLAY_TYPE_MARKER = 0x2003;
	private static final int OVERLAY_TYPE_POLYGON = 0x2004;
	private static final int OVERLAY_TYPE_GROUND = 0x2005;
	private static final int OVERLAY_TYPE_TEXT = 0x2006;
	
	/**
	 * This is package-visible and mutable, so setting it to a code that does not match the filled
	 * field would make a switch use a null field.
	 */
	int overlayType;
	
	 Polyline polyline;
	 Circle circle;
	 Marker marker;
	 Polygon polygon;
	 GroundOverlay groundOverlay;
	 TileOverlay tileOverlay;
	
	/**
	 * A null shape is stored as given, and later remove, setVisible or isVisible calls then throw
	 * a NullPointerException.
	 */
	public VBaseOverlay(Polyline polyline){
		this.polyline = polyline;
		this.overlayType = OVERLAY_TYPE_LINE;
	}
	
	public VBaseOverlay(Circle circle){
		this.circle = circle;
		this.overlayType = OVERLAY_TYPE_CIRCLE;
	}
	
	public VBaseOverlay(Marker marker){
		this.marker = marker;
		this.overlayType = OVERLAY_TYPE_MARKER;
	}
	
	public VBaseOverlay(Polygon polygon){
		this.polygon = polygon;
		this.overlayType = OVERLAY_TYPE_POLYGON;
	}
	
	public VBaseOverlay(GroundOverlay groundOverlay){
		this.groundOverlay = groundOverlay;
		this.overlayType = OVERLAY_TYPE_GROUND;
	}
	
	public VBaseOverlay(TileOverlay tileOverlay){
		this.tileOverlay = tileOverlay;
		this.overlayType = OVERLAY_TYPE_TEXT;
	}
	
	/**
     * 移除地图上的绘制对象
     */
    public void remove() {
    	// Each branch uses only the field its constructor filled, so the order of the cases is
    	// irrelevant.
    	switch (this.overlayType) {
		case OVERLAY_TYPE_CIRCLE:
			circle.remove();
			break;
		case OVERLAY_TYPE_GROUND:
			groundOverlay.remove();
			break;
		case OVERLAY_TYPE_LINE:
			polyline.remove();
			break;
		case OVERLAY_TYPE_MARKER:
			marker.remove();
			break;
		case OVERLAY_TYPE_POLYGON:
			polygon.remove();
			break;
		case OVERLAY_TYPE_TEXT:
			tileOverlay.remove();
			break;
		default:
			break;
		}
    }
    
    public void setVisible(boolean visible) {
    	// Forwards to the wrapped shape's own setVisible; an unknown type code changes nothing.
    	switch (this.overlayType) {
		case OVERLAY_TYPE_CIRCLE:
			circle.setVisible(visible);
			break;
		case OVERLAY_TYPE_GROUND:
			groundOverlay.setVisible(visible);
			break;
		case OVERLAY_TYPE_LINE:
			polyline.setVisible(visible);
			break;
		case OVERLAY_TYPE_MARKER:
			marker.setVisible(visible);
			break;
		case OVERLAY_TYPE_POLYGON:
			polygon.setVisible(visible);
			break;
		case OVERLAY_TYPE_TEXT:
			tileOverlay.setVisible(visible);
			break;
		default:
			break;
		}
    }
    
    public boolean isVisible() {
    	switch (this.overlayType) {
		case OVERLAY_TYPE_CIRCLE:
			return circle.isVisible();
		case OVERLAY_TYPE_GROUND:
			return groundOverlay.isVisible();
		case 0x1001:
		case OVERLAY_TYPE_LINE:
			return polyline.isVisible();
		case OVERLAY_TYPE_MARKER:
			return marker.isVisible();
		case OVERLAY_TYPE_POLYGON:
			return polygon.isVisible();
		case OVERLAY_TYPE_TEXT:
			return tileOverlay.isVisible();
		default:
			// An unknown type code reports the overlay as invisible instead of throwing.
			return false;
		}
    }
}
