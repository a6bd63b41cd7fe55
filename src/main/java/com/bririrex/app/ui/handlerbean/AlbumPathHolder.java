/*
 * Singleton that hands a string array from one caller to another once: the setter stores the
 * reference, and each read returns a copy and empties the stored array.
 */
package com.bririrex.app.ui.handlerbean;

public class AlbumPathHolder {
    private static AlbumPathHolder holder = new AlbumPathHolder();
    private String[] albumPathArray = new String[0];
    public static AlbumPathHolder getInstance(){
        if (holder == null){
            synchronized (AlbumPathHolder.class){
                if (holder == null){
                    holder = new AlbumPathHolder();
                }
            }
        }
        return holder;
    }
    /**
     * Reads are consuming: a second call with no set in between returns an empty array.
     */
    public synchronized String[] getAlbumPathArray() {
        String[] copy = this.albumPathArray.clone();
        this.albumPathArray = new String[0];
        return copy;
    }

    public synchronized void setAlbumPathArray(String[] albumPathArray) {
        this.albumPathArray = albumPathArray;
    }
}
