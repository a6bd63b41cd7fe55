/*
 * Manages feedback threads and their reply messages. Each item fetched through serverNao is
 * written to a local DAO, inserted when absent and updated otherwise, and threads are also kept in
 * an in-memory recentlyFeedbacks list together with their messages. Replies addressed to the
 * current user are turned into stored push messages and broadcast through VPushService. Log
 * submission writes user, phone and camera info into the camera log cache and zips it with the app
 * logs for upload on a background thread. preInit must run before any other method because it
 * creates the DAOs, the server object and the list.
 */
package com.bririrex.app.sdk.bz.feedback.service;

import android.content.Context;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.feedback.db.FeedBackDao;
import com.bririrex.app.sdk.bz.feedback.db.FeedBackMsgDao;
import com.bririrex.app.sdk.bz.feedback.db.FeedBackNao;
import com.bririrex.app.sdk.bz.feedback.model.Feedback;
import com.bririrex.app.sdk.bz.feedback.model.FeedbackMsg;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.push.db.VPushMsgDao;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.push.service.VPushService;
import com.bririrex.app.sdk.bz.usermgr.listener.ISvrUploadListener;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.device.TerminalDevice;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 反馈意见服务
 */
public class FeedBackService extends AbsService {
    private static final String     TAG = "FeedBackService";
    /** 手机上的应用日志保存的文件夹名*/
    public static final String      APP_LOG_FLODER_NAME = "android/";
    /** 用户文件的命名*/
    public static final String      USER_FILE_NAME      = "baseUser.txt";
    /** 手机文件的命名*/
    public static final String      PHONE_FILE_NAME     = "basePhone.txt";
    /** 摄像头文件的命名*/
    public static final String      CAMERA_FILE_NAME    = "baseCamera.txt";
    /** 上传日志文件的action*/
    public static final String      LOG_UPLOAD_ACTION_NAME = "myfile";

    /**
     * In-memory thread cache, with one entry per id when filled through add2RecentlyList. Only
     * add2RecentlyList and queryNewInteractions lock on this instance. reInitData empties the
     * cache, and getRecentlyFeedbacks hands out the live list.
     */
    private List<Feedback>     recentlyFeedbacks;
    AccountService          accountService;
    FeedBackNao             serverNao;
    public FeedBackDao      localDao;
    public FeedBackMsgDao interactDao;

    private VPushMsgDao     pushMsgDao;

    public FeedBackService(Context context) {
        super(context);
    }

    @Override
    public void init() {

    }

    /**
     * Builds every collaborator. init and initData are empty, so this is the only setup step.
     */
    @Override
    public void preInit() {
        serverNao = new FeedBackNao();
        localDao = new FeedBackDao(context);
        interactDao = new FeedBackMsgDao(context);
        accountService = AppLib.getInstance().userMgr;

        pushMsgDao = new VPushMsgDao(context);
        recentlyFeedbacks = new ArrayList<Feedback>();
    }

    @Override
    public void initData() {

    }

    public void reInitData() {
        recentlyFeedbacks.clear();
    }

    /**
     * Passes -1L as the first server argument. Each returned thread gets the current user, is
     * written locally and is merged into the recent list, and only then is the result sorted by
     * Feedback's natural order; the recent list keeps the server order.
     */
    public List<Feedback> queryAllFeedBacks(int index, int pageSize) {
        List<Feedback> feedbacks = serverNao.queryAllFeedBacks(-1L, index, pageSize);
        for (Feedback feedback : feedbacks) {
            feedback.user = accountService.getUser();
            if (localDao.queryFeedbackById(feedback.id) == null) {
                localDao.insert(feedback);
            } else {
                localDao.update(feedback);
            }
            add2RecentlyList(feedback);
        }
        Collections.sort(feedbacks);
        return feedbacks;
    }

    public List<Feedback> getRecentlyFeedbacks() {
        return recentlyFeedbacks;
    }

    /**
     * When the id is already cached, the incoming object receives the cached messages but is not
     * itself stored, and the cached object stays in place. Otherwise the first page of messages is
     * fetched from the server, which also writes it locally, before the thread is appended.
     */
    final synchronized void add2RecentlyList(Feedback feedback) {
        if (feedback == null) {
            return;
        }
        boolean isExist = false;
        for (Feedback f : recentlyFeedbacks) {
            if (feedback.id == f.id) {
                isExist = true;
                feedback.add2MsgList(f.msgList); // 更新消息
            }
        }

        if (!isExist) {
            // 找不到，加入列表
            feedback.add2MsgList(queryRecentlyMsgByTheme(feedback.id));
            recentlyFeedbacks.add(feedback);
        }
    }

    /**
     * Page indexes start at 1 here, with ten items per page.
     */
    public List<Feedback> queryRecentlyFeedBacks() {
        return queryAllFeedBacks(1, 10);
    }

    /**
     * A null result from the server is returned without touching local storage.
     */
    public Feedback queryFeedBack(long id) {
        Feedback feedback = serverNao.queryFeedBack(id);
        if (feedback != null) {
            feedback.user = accountService.getUser();
            if (localDao.queryFeedbackById(feedback.id) == null) {
                localDao.insert(feedback);
            } else {
                localDao.update(feedback);
            }
        }
        return feedback;
    }

    /**
     * Reads local rows only for a logged-in user who has not logged out manually; otherwise a new
     * empty list is returned.
     */
    public List<Feedback> queryFeedBacksByUser() {
        if (accountService.getUser() != null && !accountService.getUser().isManualLogout) {
            return localDao.queryFeedbackByUser(accountService.getUser().loginName);
        }
        return new ArrayList<Feedback>();
    }

    /**
     * Linear scan of the cache that returns null when the id is absent.
     */
    public Feedback queryFromRecentlyList(long id) {
        Feedback feedback = null;
        for (Feedback feed : recentlyFeedbacks) {
            if (feed.id == id) {
                feedback = feed;
                break;
            }
        }
        return feedback;
    }

    public List<FeedbackMsg> queryInteractionsByTheme(long theme, int pageIndex, int pageSize) {
        List<FeedbackMsg> msgList = serverNao.queryInteractionsByTheme(-1L, theme, pageIndex, pageSize);
        for (FeedbackMsg msg : msgList) {
            // Messages are matched by the pair of thread id and message id, not by message id
            // alone.
            if (interactDao.queryInteractionsById(msg.feedbackId, msg.id) == null) {
                interactDao.insert(msg);
            } else {
                interactDao.update(msg);
            }
        }
        Collections.sort(msgList);
        return msgList;
    }

    public long getThemeIdByMsgId(long msgId) {
        FeedbackMsg msg = interactDao.queryInteraction(msgId);
        // 找不到时返回输入的id
        if (msg == null) {
            // The caller cannot tell this fallback from a real thread id that happens to be equal.
            return msgId;
        }
        return msg.feedbackId;
    }

    public List<FeedbackMsg> queryRecentlyMsgByTheme(long theme) {
        return queryInteractionsByTheme(theme, 1, 10);
    }

    /**
     * For each new reply it refetches the parent thread, which also writes it locally, and merges
     * the reply into the cached thread if present. It then writes the reply locally and, if the
     * reply targets the current user's id, raises a push message. It returns the server list, or a
     * new empty list when the server returns null.
     */
    public synchronized List<FeedbackMsg> queryNewInteractions() {
        List<FeedbackMsg> list = serverNao.queryNewInteractions();
        if (list == null) {
            return new ArrayList<FeedbackMsg>();
        }
        for (FeedbackMsg msg : list) {
            Feedback feedback = queryFeedBack(msg.feedbackId);

            //先更新已知列表
            for (Feedback f : recentlyFeedbacks) {
                // A thread the server could not return leaves the cache untouched, but the reply
                // is still stored below.
                if (feedback != null && feedback.id == f.id) {
                    f.update(feedback);
                    f.addMsg2MsgList(msg);
                    Collections.sort(f.msgList);
                    break;
                }
            }

            if (interactDao.queryInteractionsById(msg.feedbackId, msg.id) == null) {
                interactDao.insert(msg);
            } else {
                interactDao.update(msg);
            }

            if (msg.replyToUser != null && accountService.getUser() != null
                    && msg.replyToUser.id == accountService.getUser().id) {
                Feedback fb = localDao.queryFeedbackById(msg.feedbackId);
                if (fb == null) {
                    VLog.i(TAG, "can not find feedback theme!");
                    // Only the push step is skipped; the reply has already been stored.
                    continue;
                }
                VPushMsg pushMsg = new VPushMsg();
                pushMsg.setMsgType(1);
                pushMsg.setTargetUser(msg.replyToUser);
                pushMsg.setMsgTheme(fb.feedbackDes);
                // For example, reply id 42 becomes push id 10042; setFbMsgStatu relies on the same
                // offset to find it again.
                pushMsg.setMsgId(msg.id + 10000L); // 推送消息id为回复id加10000
                pushMsg.setMsgCreatTime(msg.commitDate);
                pushMsg.setMsgContent(msg.msg);
                if (pushMsgDao.queryMsgById(pushMsg.msgId) == null) {
                    pushMsgDao.insert(pushMsg);
                } else {
                    pushMsgDao.update(pushMsg);
                }
                VPushService.getInstance().notifyMessage(917505, pushMsg);
            }
        }
        return list;
    }

    /**
     * On a 0 result from the server, it updates the local reply and marks the push message with id
     * plus 10000 as not new and viewed. Any other result changes nothing locally.
     */
    public int setFbMsgStatu(FeedbackMsg msg) {
        int res = serverNao.setFbMsgStatu(msg);
        if (res == 0) {
            interactDao.update(msg);
            VPushMsg pushMsg = pushMsgDao.queryMsgById(msg.id + 10000L); // id统一加1w
            if (pushMsg != null) {
                pushMsg.msgIsNew = false;
                pushMsg.isViewed = true;
                pushMsgDao.update(pushMsg);
            }
        }
        return res;
    }

    /**
     * The reply is inserted locally only after the server returns 0.
     */
    public int insertFeedbackMsg(FeedbackMsg msg) {
        int res = serverNao.insertInteract(msg);
        if (res == 0) {
            interactDao.insert(msg);
        }
        return res;
    }

    /**
     * Attaches the first registered terminal device, if any. It stores the thread locally and in
     * the cache only on a 0 result, and returns -1 if anything throws.
     */
    public int submitFeedback(String des) {
        try {
            Feedback feedback = new Feedback();
            feedback.feedbackDes = des;
            feedback.feedbackDate = new Date();
            feedback.terminalClient = accountService.getTerminalClient();
            feedback.user = accountService.getUser();
            ArrayList<TerminalDevice> devices = accountService.getTerminalDevices();
            if ((devices != null) && !devices.isEmpty()) {
                feedback.terminalDev = devices.get(0);
            }

            int res = serverNao.submitFeedback(feedback);
            if (res == 0) {
                localDao.insert(feedback);
                add2RecentlyList(feedback);
            }
            return res;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return -1;
        }

	}

    /**
     * onStart is called on the caller's thread, while building the zip and uploading run on a
     * background thread. Later callbacks come from serverNao.upLoadLogFile2Server; an exception
     * thrown while starting is only logged.
     */
    public void submitLogFile(final String des, final ISvrUploadListener listener) {
        Feedback feedback = new Feedback();
        feedback.feedbackDes = des;
        feedback.feedbackDate = new Date();
        feedback.user = accountService.getUser();
        try {
            listener.onStart(null);
            //上传
            VRunnable runnable = new VRunnable("upload_log") {
                @Override
                public void vrun() {
                    //创建zip包
                    File uploadLogfile = createUploadZipFile(des);
                    serverNao.upLoadLogFile2Server(uploadLogfile, LOG_UPLOAD_ACTION_NAME, listener);
                }
            };
            runnable.start();
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
	}

    /**
     * Writes the camera, user and phone info files and refreshes the android/ copy of the app
     * logs. It then empties the zip directory and collects every top-level entry of the camera log
     * cache, deleting any zip found there. Entries for which devMgr supplies a log name are copied
     * under that name first. Everything collected is zipped into a timestamped file, and the
     * renamed copies are deleted afterwards.
     */
    public File createUploadZipFile(String msg){
        File f = null;
        long start = System.currentTimeMillis();
        //获取需要上传的数据
        //获取所连接摄像头
        createFileAndWriteData(CAMERA_FILE_NAME,AppLib.getInstance().devMgr.getCamerasInfo());
        //获取用户信息
        if(accountService.getUser() != null){
            // The user file is written only when a user is logged in, and the feedback text is
            // appended after the user's toString.
            createFileAndWriteData(USER_FILE_NAME,accountService.getUser().toString()+"\n\n FeedBack Content："+msg);
        }
        //获取手机信息
        createFileAndWriteData(PHONE_FILE_NAME,AppLib.getInstance().phoneMgr.getPhoneInfo());
        List<File> files = new ArrayList<File>();
        //加入app日志文件夹下的日志文件
        File logDir = new File(StorageMgr.CACHE_PATH_LOG);
        File logDirInTempCame = new File(StorageMgr.CACHE_PATH_TEMP_CAMERAS_LOG+APP_LOG_FLODER_NAME);
        // The folder is wiped and recreated so that logs deleted from the app log directory do not
        // linger in the upload.
        FileUtils.DeleteFolder(logDirInTempCame.getAbsolutePath(),null);
        logDirInTempCame.mkdirs();
        //先把手机日志拷贝到摄像头缓存目录中
        File[] logFiles = logDir.listFiles();
        if(logFiles != null){
            for(File f2:logDir.listFiles()){
                FileUtils.copyFile(f2.getAbsolutePath(), StorageMgr.CACHE_PATH_TEMP_CAMERAS_LOG + APP_LOG_FLODER_NAME + f2.getName());
            }
        }
        VLog.i(TAG, "createUploadZipFile copyFile end " + (System.currentTimeMillis() - start));
        File saveDir = new File(StorageMgr.CACHE_PATH_TEMP_CAMERAS_LOG);
		// The 14-digit timestamp makes the zip name unique per second, followed by _log.zip.
		String fileTime = TimeUtils.format(System.currentTimeMillis(), "yyyyMMddHHmmss", true);

		ArrayList<File> tmpChangedLogFiles = new ArrayList<File>();
		File zipFile = new File(StorageMgr.CACHE_PATH_TEMP_CAMERAS_ZIP, fileTime+"_log.zip");
		File zipDir = new File(StorageMgr.CACHE_PATH_TEMP_CAMERAS_ZIP);
		// The zip directory is emptied, or created if missing, so only the new archive remains
		// there.
		if (zipDir.exists()) {
			File[] zips = zipDir.listFiles();
			if (zips != null && zips.length > 0) {
				for (File file : zips) {
					file.delete();
				}
			}
		} else {
			zipDir.mkdirs();
		}
		VLog.i(TAG, "zipFiles delete end " + (System.currentTimeMillis() - start));
		if (saveDir.listFiles() != null) {
			for (File file : saveDir.listFiles()) {
				// 删除所有的zip
				if (file.getName().endsWith(".zip")) {
					file.delete();
				} else {
					String camComment  = AppLib.getInstance().devMgr.getDevLogName(file.getName());
					// A non-empty name from devMgr means the copy under that name goes into the
					// zip instead of the original, and the copy is deleted after zipping.
					if (!StringUtils.isEmpty(camComment)) {
						File changeNamefile = new File(StorageMgr.CACHE_PATH_TEMP_CAMERAS_LOG,camComment);
						FileUtils.copyFile(file.getAbsolutePath(),
                                changeNamefile.getAbsolutePath());
						tmpChangedLogFiles.add(changeNamefile);
						files.add(changeNamefile);
					}else {
						files.add(file);
					}
				}
			}
		}
		FileUtils.zipFiles(files, zipFile, "");
		VLog.i(TAG, "zipFiles copy end " + (System.currentTimeMillis() - start));
		for (File file : tmpChangedLogFiles) {
			file.delete();
		}
		f = zipFile;

		return f;
	}

    /**
     * Any existing file is deleted first, so append mode writes it fresh. Write errors are only
     * logged, and the writer is always closed.
     */
    private void createFileAndWriteData(String fileName,String data){
        FileWriter fileWriter = null;
        File tempFile = new File(StorageMgr.CACHE_PATH_TEMP_CAMERAS_LOG, fileName);
        if(tempFile.exists()){
            tempFile.delete();
        }
        FileUtils.createIfNoExists(tempFile.getParent());
        try {
            fileWriter = new FileWriter(tempFile, true);
            fileWriter.append(data);
        } catch (Exception e) {
            VLog.e(TAG,e);
        } finally {
            IoUtils.closeSilently(fileWriter);
        }
    }

    /**
     * Triggers the full queryNewInteractions path, including local writes and push notifications,
     * and returns true as soon as one reply is new.
     */
    public boolean queryWhetherHasNewFeedbackMsg(){
        boolean flag =false;
        List<FeedbackMsg> msgs = queryNewInteractions();
        for (FeedbackMsg feedbackMsg : msgs) {
            if(feedbackMsg.isNew){
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Counts new replies in one thread from local storage only, skipping those written by the
     * current user. For example, three new replies with one by the user gives 2; with no logged-in
     * user it returns 0.
     */
    public long getNewReplyCount(long feedbackId){
        User curUser  = accountService.getUser();
        if(curUser ==null){
            return 0;
        }
        List<FeedbackMsg> msgs = interactDao.queryInteractionsByTheme(feedbackId);
        long count = 0;
        for (FeedbackMsg feedbackMsg : msgs) {
            if(feedbackMsg.user!=null && curUser.loginName.equals(feedbackMsg.user.loginName)){
               continue; //自己评论，忽略
            }
            if(feedbackMsg.isNew){
               count++;
            }
        }
        return count;
    }

}
