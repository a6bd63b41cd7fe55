/*
 * Uploads a list of S3 put requests one after another on the calling thread and reports combined
 * progress to one listener. A single progress listener is reused across the list. setRequest
 * rebinds it to the current request and zeroes its byte counter, and SDK progress events write
 * that request's loadSize and uploaded flag. Progress is summed over every request's loadInfo. The
 * loop stops at the first request still not marked uploaded after putObject returns.
 */
package com.beltetix.cloudutils.s3;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3Client;
import com.beltetix.cloudutils.OnLoadListener;
import com.beltetix.cloudutils.Utils;

import java.util.List;

public class S3UploadMgr{
	private AmazonS3Client s3Client;

	public S3UploadMgr(AmazonS3Client s3Client) {
		this.s3Client = s3Client;
	}

	public void updateS3Clent(AmazonS3Client s3Client){
		this.s3Client = s3Client;
	}

	/**
	 * Requests must be non-empty: requests.get(0) supplies the loadInfo for onStart and onSuccess,
	 * and on an empty list its exception lands in the catch and is reported as onError(0, e).
	 */
	public boolean upload(final List<VPupObjectRequest> requests, final OnLoadListener loadListener){
		try {
			final TransferProgressListener transferListener =
					new TransferProgressListener(requests.get(0)) {
						long lastPercent = 0;
						@Override
						public void onRequestProgress(VPupObjectRequest request) {
							// Totals cover the whole list, so finished requests count at full
							// length and later ones at zero.
							long contentLength = countBytes(requests, true);
							long bytesUploaded = countBytes(requests, false);
							// Example: 3 MB sent of 12 MB total gives (3*100)/12 = 25. onLoad
							// fires only when this integer rises, so a call yields at most 100
							// progress callbacks, and 0% is never reported.
							long percentage = contentLength == 0 ? 0 : (bytesUploaded * 100) / contentLength;
							if(percentage>lastPercent && loadListener!=null){
								lastPercent = percentage;
								loadListener.onLoad(request.loadInfo,contentLength,bytesUploaded);
							}
						}
					};

			if (loadListener != null) {
				loadListener.onStart(requests.get(0).loadInfo);
			}
			// Short pauses before and after each putObject give the listener time to see the
			// events.
			Utils.sleep(100);
			VPupObjectRequest failReq = null;
			for (VPupObjectRequest request : requests) {
				transferListener.setRequest(request);
				request.objectRequest.setGeneralProgressListener(transferListener);
				s3Client.putObject(request.objectRequest);
				Utils.sleep(100);
				// uploaded becomes true only on event code 4 in the listener below; a put that
				// returns without that event counts as failed.
				if(!request.uploaded){
					failReq = request;
					break;
				}
			}

			if(loadListener != null) {
				if(failReq == null){
					loadListener.onSuccess(requests.get(0).loadInfo);
					return true;
				}else{
					// The failing request's string form is appended to the message.
					loadListener.onError(0, new RuntimeException("some one upload failed. \n"+failReq));
				}
			}
		}catch(Exception e){
			if (loadListener != null) {
				loadListener.onError(0,e);
			}
		}
		return false;
	}

	/**
	 * With all true it sums each request's full length, otherwise the bytes uploaded so far.
	 */
	private long countBytes(List<VPupObjectRequest> requests, boolean all) {
		long bytes = 0;
		for (VPupObjectRequest request : requests) {
			bytes += all ? request.loadInfo.length : request.loadInfo.loadSize;
		}
		return bytes;
	}

	/**
	 * Tracks bytes for the current request only; bytesDone is not shared between requests because
	 * setRequest resets it.
	 */
	private abstract class TransferProgressListener implements ProgressListener{
		public TransferProgressListener(VPupObjectRequest request){
			setRequest(request);
		}
		public VPupObjectRequest request;
		long bytesDone;
		public void setRequest(VPupObjectRequest request){
			this.request = request;
			bytesDone = 0;
		}

		@Override
		public void progressChanged(ProgressEvent progressEvent) {
			// Codes 32 and 2 restart the count at zero and report it, 4 marks the request done at
			// full length without a progress callback, and 0 adds the bytes transferred. All other
			// codes are ignored.
			switch (progressEvent.getEventCode()) {
				case 32:
				case 2:
					bytesDone = 0;
					if(request != null) {
						request.loadInfo.loadSize = 0;
					}
					onRequestProgress(request);
					break;
				case 4:
					if(request != null) {
						request.uploaded = true;
						request.loadInfo.loadSize = request.loadInfo.length;
					}
					break;
				case 0:
					//进度展示
					bytesDone += progressEvent.getBytesTransferred();
					if(request != null) {
						// loadSize mirrors the running count so countBytes sees it on the next
						// progress check.
						request.loadInfo.loadSize = bytesDone;
					}
					onRequestProgress(request);
					break;
				default:
					break;
			}
		};

		public abstract void onRequestProgress(VPupObjectRequest request);
	}


}
