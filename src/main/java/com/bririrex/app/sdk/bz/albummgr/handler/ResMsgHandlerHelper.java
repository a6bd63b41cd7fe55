/*
 * Turns device resource messages into local file records. Event lists from remote queries and
 * event-occurred mails become VImage and VVideo entries handed to downMgr.updateFiles, while
 * overdue mails become delete lists; getResEventDelDetail builds the JSON body of a delete
 * command. Each event entry may name an image (imgname), a video with codeRate 2 (svideoname) and
 * one with codeRate 0 (bvideoname), and the image's attachVideoUrl is set to the localUrl of the
 * last video built from that entry. For hardware-associated devices, rear-camera file names are
 * attributed to the first associated device.
 */
package com.bririrex.app.sdk.bz.albummgr.handler;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.albummgr.service.LocalResService;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.model.SendMsg;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ResMsgHandlerHelper
 * @Description: 资源库消息处理辅助实现类
 */
public class ResMsgHandlerHelper {

  private static final String TAG = "ResMsgHandlerHelper";

  private LocalResService resMgr;

  public ResMsgHandlerHelper(ResMsgHandler msgHandler, LocalResService resMgr) {
    this.resMgr = resMgr;

  }

  /**
   * 获取本地文件删除命令详细信息
   */
  @SuppressWarnings("unchecked")
  public String getResEventDelDetail(SendMsg sendMsg) {
    // Expects paramObj to be a List of VBaseFile and emits their names; e.g. files a.jpg and b.mp4
    // give {"file":["a.jpg","b.mp4"]}. The array is put before it is filled, which works because
    // the object stores that same array instance. A wrong paramObj type throws ClassCastException,
    // which is not caught here.
    JSONObject jo = new JSONObject();
    try {
      List<VBaseFile> vFiles = (List<VBaseFile>) sendMsg.paramObj;
      JSONArray files = new JSONArray();
      jo.put("file", files);
      for (VBaseFile vFile : vFiles) {
        files.put(vFile.name);
      }
    } catch (JSONException e) {
      VLog.e(TAG, "", e);
    }
    return jo.toString();
  }

  /**
   * 获取资源查询命令详细信息
   */
  public void getResQueryCmdDetail(SendMsg sendMsg) {

  }

  /**
   * 处理远程文件列表查询命令处理结果事件
   */
  public void handlerRemoteResListQuery(RspMsg rspMsg) {
    // Non-JSON responses are ignored.
    if (!(rspMsg instanceof JsonRspMsg))
      return;
    JSONObject jbody = ((JsonRspMsg) rspMsg).jsonRstData;
    // A non-empty event array adds files; a missing or empty one clears records not yet downloaded
    // for the device's album, rebuilds the folder list, zeroes remoteFileNum and sends
    // notification 197892.
    JSONArray jlist = jbody.optJSONArray("event");
    if (jlist != null && jlist.length() > 0) {
      List<VBaseFile> adds = new ArrayList<VBaseFile>();
      VImage image;
      VVideo video;
      JSONObject jfile;
      for (int i = 0; i < jlist.length(); i++) {
        jfile = jlist.optJSONObject(i);
        if (jfile == null)
          continue;
        image = null;
        String tempFName = jfile.optString("imgname");
        // optString yields an empty string for a missing key, so absent parts of an entry are
        // skipped.
        if (!StringUtils.isEmpty(tempFName)) {
          image = new VImage(tempFName, (Device) rspMsg.device);
          image.fileSize = jfile.optLong("imgsize");
          adds.add(image);
        }
        tempFName = jfile.optString("svideoname");
        if (!StringUtils.isEmpty(tempFName)) {
          video = new VVideo(tempFName, (Device) rspMsg.device);
          video.startTime = jfile.optLong("sstarttime");
          video.endTime = jfile.optLong("sendtime");
          // Duration is the time difference times 1000; e.g. start 100 and end 130 give 30000. A
          // zero or negative difference leaves duration unset.
          long duration = video.endTime - video.startTime;
          if (duration > 0)
            video.duration = duration * 1000;
          video.fileSize = jfile.optLong("svideosize");
          video.codeRate = 2;
          adds.add(video);
          // When both videos exist, the later bvideoname assignment wins, so the image links to
          // the codeRate 0 video.
          if (image != null)
            image.attachVideoUrl = video.localUrl;
        }
        tempFName = jfile.optString("bvideoname");
        if (!StringUtils.isEmpty(tempFName)) {
          video = new VVideo(tempFName, (Device) rspMsg.device);
          video.startTime = jfile.optLong("bstarttime");
          video.endTime = jfile.optLong("bendtime");
          long duration = video.endTime - video.startTime;
          if (duration > 0)
            video.duration = duration * 1000;
          video.fileSize = jfile.optLong("bvideosize");
          video.codeRate = 0;
          adds.add(video);
          if (image != null)
            image.attachVideoUrl = video.localUrl;
        }
      }
      // 更新下载相关
      resMgr.downMgr.updateFiles((Device)rspMsg.device, adds, true, false);
    } else {
      // 删除未下载的远程文件记录
      int albumId = VAlbum.getIdByDevice((Device) rspMsg.device);
      resMgr.imageDao.deleteNoneDownload(albumId);
      resMgr.videoDao.deleteNoneDownload(albumId);
      //消息处理更新相关接口
      resMgr.photosModeHandler.updateFolderList();
      ((Device) rspMsg.device).remoteFileNum = 0;
      resMgr.notifyMessage(197892, rspMsg.device);
    }
  }

  /**
   * 处理邮箱消息事件：事件录像产生
   */
  public void mailHandleEventOccured(Device device, JSONObject mailMsg) {
    // 关联客户端，事件录像添加
    List<VBaseFile> adds = new ArrayList<VBaseFile>();
    VImage image;
    VVideo video;
    Device rearCam = null;
    // Only hardware-associated devices with a non-empty association list get a rear camera;
    // otherwise every file stays with device.
    if (device.isAssociateByHard()) {// 针对关联使用硬指摄像头,设备选择
      if (device.associationdevList != null && !device.associationdevList.isEmpty())
        rearCam = device.associationdevList.get(0);
    }
    Device device2 = device;
    String temFname = mailMsg.optString("bvideoname");
    String temImageFname = mailMsg.optString("imgname");
    // device2 is never reset, so once any name is a rear-camera file, later files and the final
    // updateFiles call all use rearCam.
    if (rearCam != null && temImageFname != null && VBaseFile.isRearCamFile(temImageFname)) {
      device2 = rearCam;
    }
    image = null;
    // temFname still holds bvideoname here, so the image is recorded only when the mail names no
    // codeRate 0 video; e.g. a mail with imgname and bvideoname yields just the videos.
    if (StringUtils.isEmpty(temFname) && !StringUtils.isEmpty(temImageFname) ) {
      image = new VImage(temImageFname, device2);
      image.fileSize = mailMsg.optLong("imgsize");
      adds.add(image);
    }
    temFname = mailMsg.optString("svideoname");
    if (rearCam != null && temFname != null && VBaseFile.isRearCamFile(temFname)) {
      device2 = rearCam;
    }
    if (!StringUtils.isEmpty(temFname)) {
      video = new VVideo(temFname, device2);
      video.startTime = mailMsg.optLong("sstarttime");
      video.endTime = mailMsg.optLong("sendtime");
      long duration = video.endTime - video.startTime;
      if (duration > 0)
        video.duration = duration * 1000;
      video.fileSize = mailMsg.optLong("svideosize");
      video.codeRate = 2;
      adds.add(video);
      if (image != null)
        image.attachVideoUrl = video.localUrl;
    }
    temFname = mailMsg.optString("bvideoname");
    if (rearCam != null && temFname != null && VBaseFile.isRearCamFile(temFname)) {
      device2 = rearCam;
    }
    if (!StringUtils.isEmpty(temFname)) {
      video = new VVideo(temFname, device2);
      video.startTime = mailMsg.optLong("bstarttime");
      video.endTime = mailMsg.optLong("bendtime");
      long duration = video.endTime - video.startTime;
      if (duration > 0)
        video.duration = duration * 1000;
      video.fileSize = mailMsg.optLong("bvideosize");
      video.codeRate = 0;
      adds.add(video);
      if (image != null)
        image.attachVideoUrl = video.localUrl;
    }
    // 更新下载相关
    resMgr.downMgr.updateFiles(device2, adds, true, true);
  }

  /**
   * 处理邮箱消息事件：事件录像过期
   */
  public void mailHandleEventOverdue(Device device, JSONObject mailMsg) {
    // A missing file array returns early. Each name ending in .JPG in any case becomes a VImage,
    // and any other name a VVideo, with the device chosen per file.
    try {
      Device rearCam = null;
      if (device.isAssociateByHard()) {// 针对关联使用硬指摄像头,设备选择
        if (device.associationdevList != null && !device.associationdevList.isEmpty())
          rearCam = device.associationdevList.get(0);
      }
      Device device2 = null;
      List<VBaseFile> deleteFiles = new ArrayList<VBaseFile>();
      JSONArray files = mailMsg.optJSONArray("file");
      if (files == null)
        return;
      for (int i = 0; i < files.length(); i++) {
        String temFname = files.getString(i);
        // Reset per file, unlike in mailHandleEventOccured, so only rear-camera names go to
        // rearCam.
        device2 = device;
        if (rearCam != null && temFname != null && VBaseFile.isRearCamFile(temFname)) {
          device2 = rearCam;
        }
        if (temFname.toUpperCase().endsWith(".JPG")) {
          deleteFiles.add(new VImage(temFname, device2));
        }else {
          deleteFiles.add(new VVideo(temFname, device2));
        }
      }
      // Deletion runs only after the whole array is read, so a JSONException from any element is
      // logged and nothing is deleted or removed.
      AppLib.getInstance().localResMgr.deleteAllFiles(deleteFiles);
      resMgr.downMgr.remove(deleteFiles);
    } catch (JSONException e) {
      e.printStackTrace();
      VLog.v(TAG, "mailHandleEventOverdue exception: " + mailMsg.toString(), e);
    }
  }
}
