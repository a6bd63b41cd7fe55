package com.bririrex.app.ui.activity;

/**
 * The album screen of builds without the new album: the same screen as AlbumThumbActivity2New.
 */
public class AlbumThumbActivity extends AlbumThumbActivity2New {
}
