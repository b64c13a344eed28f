package com.valvatia.profiles;

import java.util.Iterator;

/**
 * A selection handler that knows the segments a profile set may use.
 */
public interface SegmentList {

	Iterator getSegments(ProfileSet profileSet);
}
