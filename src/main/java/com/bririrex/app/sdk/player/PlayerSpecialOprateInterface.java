package com.bririrex.app.sdk.player;

import com.bririrex.app.sdk.bz.livemgr.mode.DevFileInfo;

import java.util.List;

/**
 * Players that play the camera's recording files one after another: they are given the camera's
 * file list and address, and when one file ends they report it (event 4098, Bundle "url" = the
 * file's name) so that the next file can be played.
 */
public interface PlayerSpecialOprateInterface {
    void setDevVideoFiles(List<DevFileInfo> files);

    void setCurDevIp(String ip);

    void singleFilePlayEnd();
}
