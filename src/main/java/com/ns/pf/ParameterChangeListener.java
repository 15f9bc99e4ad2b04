/*
 * Callback for search parameter changes, with bit flags per parameter; CHANGE_ALL combines both (1
 * | 2 = 3).
 */
package com.ns.pf;

public interface ParameterChangeListener {
    public final static int CHANGE_PICTURE_MODE=1;
    public final static int CHANGE_CATEGORY=2;
    public final static int CHANGE_ALL=CHANGE_PICTURE_MODE|CHANGE_CATEGORY;

    public void onPictureModeChanged(int currentPictureMode,int newPictureMode);
    public void onCategoryChanged(String oldSortedSearchString,String newSortedSearchString);
}
