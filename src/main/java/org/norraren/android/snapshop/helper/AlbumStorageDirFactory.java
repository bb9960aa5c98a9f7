/*
 * Abstract source of a directory File for a named album; subclasses choose the location.
 */
package org.norraren.android.snapshop.helper;

import java.io.File;

public abstract class AlbumStorageDirFactory {
	public abstract File getAlbumStorageDir(String albumName);
}
