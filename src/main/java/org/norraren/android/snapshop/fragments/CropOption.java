/*
 * Plain holder of a title, an icon Drawable and an Intent, all public fields.
 */
package org.norraren.android.snapshop.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
