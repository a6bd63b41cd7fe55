/*
 * Builds the folder list for the album's photo mode from the local image, video and album DAOs, in
 * this order: an event folder for type-0 files, one folder per camera album, then folders for all
 * images and all videos when their counts are positive. The work runs in itemTask, which
 * updateFolderList starts; its f method fills fresh collections, and onDobgOk then swaps them into
 * folderList, devsImages, devsVideos and devsAlbums by reference. updateFolderList and
 * getFolderList return whatever folderList holds at that moment, which is the new list only after
 * onDobgOk has run. getFolderByDevice queries the DAOs directly and does not touch the cached
 * fields.
 */
package com.bririrex.app.sdk.bz.albummgr.handler;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VFolder;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.albummgr.service.LocalResService;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.paiyouq.service.LocalStoryService;
import com.bririrex.app.sdk.utils.bean.VItemTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @ClassName: AlbumPhotosModeHandler
 * @Description: 相册照片显示模式事件处理
 */
public class AlbumPhotosModeHandler extends AbsAlbumModeHandler {

  /**
   * @Description: 离线文件显示照片数
   */
  public static final int IMAGE_NUM_SHOW = 9;
  private LocalResService localResSer;
  private LocalStoryService storyService;
  /**
   * Negative ids set as albumId on aggregate folders; itemTask uses KEY_ALL_IMAGE, KEY_ALL_VIDEO
   * and KEY_ALL_WARN.
   */
  public static final int KEY_ALL_IMAGE = -10;
  public static final int KEY_ALL_VIDEO = -20;
  public static final int KEY_ALL_WARN = -30;
  public static final int KEY_ALL_FAVE = -40;
  public static final int KEY_ALL_TRACK = -50;
  public static final String TAG = "AlbumPhotosModeHandler";

  /**
   * Replaced wholesale by onDobgOk rather than edited in place, so a caller holding an earlier
   * list or map keeps the old snapshot.
   */
  private List<VFolder> folderList = new ArrayList<VFolder>();
  /**
   * Keyed by album devName; each list holds at most IMAGE_NUM_SHOW images, and devsVideos is
   * filled only for albums that have no image at all.
   */
  public HashMap<String, ArrayList<VBaseFile>> devsImages = new HashMap<String, ArrayList<VBaseFile>>();
  public HashMap<String, ArrayList<VBaseFile>> devsVideos = new HashMap<String, ArrayList<VBaseFile>>();
  /**
   * Album id to devName, one entry per album row, including albums with no files.
   */
  public HashMap<Integer, String> devsAlbums = new HashMap<Integer, String>();

  public Object fileLock = new Object();
  public AlbumPhotosModeHandler(LocalResService localResSer) {
    this.localResSer = localResSer;
    this.storyService = LocalStoryService.instance();
  }

  @Override
  public void init() {
    updateFolderList();
  }

  @Override
  public void destory() {

  }

  @Override
  public synchronized void reInit() {// 资源库更新资源list
    updateFolderList();
  }

  /**
   * 获取相册固定和其它单个相机相冊列表
   */
  public List<VFolder> updateFolderList() {
    // The null parameter is ignored by both f and g.
    itemTask.start(null);
    return folderList;
  }

  /**
   * @ClassName: itemTask
   * @Description: 合并所有相册
   */
  private VItemTask itemTask = new VItemTask(VItemTask.obtainGroupName()) {
    // Working copies filled by f; f allocates new ones on every run, so collections already
    // published are never mutated.
    List<VFolder> folders = new ArrayList<VFolder>();
    HashMap<String, ArrayList<VBaseFile>> imagesByDevice = new HashMap<String, ArrayList<VBaseFile>>();
    HashMap<String, ArrayList<VBaseFile>> videosByDevice = new HashMap<String, ArrayList<VBaseFile>>();
    HashMap<Integer, String> albumNamesById = new HashMap<Integer, String>();

    private void onDobgOk() {
      folderList = folders;
      devsImages = imagesByDevice;
      devsVideos = videosByDevice;
      devsAlbums = albumNamesById;
    }

    @Override
    protected Object f(Object param) {
      folders = new ArrayList<VFolder>();
      imagesByDevice = new HashMap<String, ArrayList<VBaseFile>>();
      videosByDevice = new HashMap<String, ArrayList<VBaseFile>>();
      albumNamesById = new HashMap<Integer, String>();
      VBaseFile fileImage = null;
      VVideo fileVideo = null;
      // DOD相册无事件
      if (GlobalConfig.appMode != GlobalConfig.APP_MODE.Custom_NE
          && GlobalConfig.appMode != GlobalConfig.APP_MODE.Custom_DOD) {
        fileImage = localResSer.imageDao.queryOneExistByType(0);
        fileVideo = localResSer.videoDao.queryOneExistByType(0);
        if (fileImage != null || fileVideo != null) {
          VFolder warnFolder = new VFolder();
          warnFolder.albumId = KEY_ALL_WARN;
          warnFolder.coverFile = fileImage != null ? fileImage : fileVideo;
          warnFolder.fileNum =
              localResSer.imageDao.queryCountExistByType(0);
          warnFolder.fileNum +=
              localResSer.videoDao.queryCountExistByType(0);
          if (warnFolder.fileNum > 0) {
            folders.add(warnFolder);
          }
        }
      }
      VFolder folder = null;
      ArrayList<VBaseFile> images;
      ArrayList<VBaseFile> videos;

      // Every album gets entries in all three maps, even with no files, so a lookup by devName
      // finds an empty list rather than null.
      for (final VAlbum album : localResSer.albumDao.queryAll()) {
        images = new ArrayList<>();
        videos = new ArrayList<>();
        imagesByDevice.put(album.devName, images);
        videosByDevice.put(album.devName, videos);
        albumNamesById.put(album.id, album.devName);
        // An album with any image gets an image cover, a count of images plus videos, and an image
        // preview; otherwise it gets a video cover and a video-only count. E.g. 0 images and 4
        // videos give fileNum 4 and up to 9 videos in devsVideos.
        VImage file = localResSer.imageDao.queryOneByAlbumId(album.id);
        if (file != null) {
          folder = new VFolder();
          folder.albumId = album.id;
          folder.coverFile = file;
          folder.fileNum = localResSer.videoDao.queryCountByAlbumId(album.id);
          folder.fileNum += localResSer.imageDao.queryCountByAlbumId(album.id);
          images.addAll(localResSer.imageDao.queryTopSizeByAlbumId(album.id, IMAGE_NUM_SHOW));
          if (folder.fileNum > 0) {
            folders.add(folder);
          }
        } else {
          fileVideo = localResSer.videoDao.queryOneByAlbumId(album.id);
          if (fileVideo != null) {
            folder = new VFolder();
            folder.albumId = album.id;
            folder.coverFile = fileVideo;
            folder.fileNum = localResSer.videoDao.queryCountByAlbumId(album.id);
            videos.addAll(localResSer.videoDao.queryTopSizeByAlbumId(album.id, IMAGE_NUM_SHOW));
            if (folder.fileNum > 0) {
              folders.add(folder);
            }
          }
        }
      }
      fileImage = localResSer.imageDao.queryOneExist();
      if (fileImage != null) {
        folder = new VFolder();
        folder.albumId = KEY_ALL_IMAGE;
        folder.coverFile = fileImage;
        folder.fileNum = localResSer.imageDao.queryCountExist();
        if (folder.fileNum > 0) {
          folders.add(folder);
        }
      } else {
        // With no existing image, this adds the folder only if a freshly built VFolder already has
        // a positive fileNum.
        folder = new VFolder();
        folder.albumId = KEY_ALL_IMAGE;
        if (folder.fileNum > 0) {
          folders.add(folder);
        }
      }
      fileVideo = localResSer.videoDao.queryOneExist();
      if (fileVideo != null) {
        folder = new VFolder();
        folder.albumId = KEY_ALL_VIDEO;
        folder.coverFile = fileVideo;
        folder.fileNum = localResSer.videoDao.queryCountExist();
        if (folder.fileNum > 0) {
          folders.add(folder);
        }
      } else {
        folder = new VFolder();
        folder.albumId = KEY_ALL_VIDEO;
        if (folder.fileNum > 0) {
          folders.add(folder);
        }
      }

      // Publishes the new collections; g calls the same method again with the same collections.
      onDobgOk();
      return Boolean.TRUE;
    }

    @Override
    protected void g(Object param) {
      onDobgOk();
    }
  };

  /**
   * 获取单个相机相冊文件夹
   */
  public VFolder getFolderByDevice(Device device) {
    // Takes the first album whose devName equals the device's bssid, and returns null if there is
    // none. If the album has neither image nor video, this method sets no albumId, cover or count
    // on the returned folder. The video branch counts videos only.
    List<VAlbum> list = localResSer.albumDao.queryByDevName(device.bssid);
    if (list.isEmpty()) {
      return null;
    }
    VAlbum album = list.get(0);

    VFolder folder = new VFolder();
    VImage image = localResSer.imageDao.queryOneByAlbumId(album.id);
    if (image != null) {
      folder.albumId = album.id;
      folder.coverFile = image;
      folder.fileNum = localResSer.videoDao.queryCountByAlbumId(folder.albumId);
      folder.fileNum += localResSer.imageDao.queryCountByAlbumId(album.id);
    } else {
      VVideo video = localResSer.videoDao.queryOneByAlbumId(album.id);

      if (video != null) {
        folder.albumId = album.id;
        folder.coverFile = video;
        folder.fileNum = localResSer.videoDao.queryCountByAlbumId(folder.albumId);
        return folder;
      }

    }

    return folder;
  }

  public List<VFolder> getFolderList(boolean update) {
    if (update)
      updateFolderList();
    return folderList;
  }


}
