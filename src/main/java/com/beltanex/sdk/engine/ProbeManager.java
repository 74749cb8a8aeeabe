/*
 * Runs a media-IP probe for the SIP account and reports the outcome to one ProbeListener.
 * startProbe checks SdkConfig and asks MediaFilterPublisher for candidate IPs. MediaServerProbe
 * then probes them, and MediaSetPublisher publishes the chosen IP string. When filtering or
 * probing gives nothing usable, resolveByDns resolves a fixed host on a worker thread and
 * publishes that address plus the leftover candidates. The shown paths end in finishProbe,
 * directly or through setFinishedCallback.onDone; it clears sInProbe and calls the listener on the
 * main thread. Instance fields carry sipAddress, vosUserId and bestIp between the asynchronous
 * callbacks.
 */
package com.beltanex.sdk.engine;

import android.text.TextUtils;

import com.beltanex.base.AsyncRunner;
import com.beltanex.sdk.Logger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ProbeManager {
	
	private static ProbeManager inst;
	/**
	 * Static and volatile, so the guard in startProbe sees the clear made by finishProbe on any
	 * thread. It stays true until finishProbe runs.
	 */
	private static volatile boolean sInProbe;
	private String vosUserId;
	private String sipAddress;
	/**
	 * The probe never sets this; callers supply it through setResultCode, and it is passed to the
	 * listener unchanged.
	 */
	private int resultCode;
	/**
	 * Reset to null by startProbe after validation, then set from the DNS answer or the probe's
	 * best IP.
	 */
	private String bestIp;

	private ProbeListener probeListener;

	interface ProbeListener{
		void onProbeResult(int sipResultCode, String mediaIp);
	}
	
	private ProbeManager(){}

	/**
	 * Lazily created singleton. The setters return this shared instance so calls can be chained.
	 */
	static ProbeManager getInstance(){
		if ( inst == null){
			inst =  new ProbeManager();
		}
		return inst;
	}

	private void finishProbe(){
		// Cleared before notifying, so a listener that calls startProbe again is not ignored.
		sInProbe = false;
		if (NetUtil.isMainThread()) {
			notifyProbeListener();
		}else{
			AsyncRunner.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					notifyProbeListener();
				}
			});
		}
    }

	/**
	 * 当探测结束后，回调通知外面消息
	 */
	private void notifyProbeListener(){
		Logger.logInfo("===> handleProbeFinished, Action SipOnline");
		if (probeListener != null) {
			probeListener.onProbeResult(resultCode, bestIp);
		} else {
			Logger.reportInfo("handleProbeFinished, ProbeListener is null, can not feedback");
		}
	}
	
	ProbeManager setProbeListener(ProbeListener listener){
		this.probeListener = listener;
		return inst;
	}
	
	ProbeManager setResultCode(int code){
		this.resultCode = code;
    	return inst;
	}

	/**
	 * 通过dns，加上filterIps得到bestMediaIp
	 * @param filterIps 经过接口筛选的ips
	 */
	private void resolveByDns(final List<String> filterIps) {
		Logger.logInfo("===> handleProbeErrorImpl, start dns");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The lookup blocks, which is why it runs on a new thread even though
					// handleProbeError calls this on the main thread.
					InetAddress mediaHost = InetAddress.getByName("nsprobe.media.example");
					String hostAddress = mediaHost.getHostAddress();
					Logger.logDebug("handleProbeErrorImpl dns hostAddress: "+hostAddress);

					if(!TextUtils.isEmpty(hostAddress)) {
						StringBuilder builder = new StringBuilder();
						// The DNS address always comes first. E.g. answer A with filterIps [B, A]
						// yields "ip=A,B".
						bestIp = hostAddress;
						builder.append("ip="+hostAddress);
						if (filterIps != null && filterIps.size() > 0) {
							if (filterIps.contains(hostAddress)) {
								// Removes the duplicate so the DNS address is not listed twice;
								// this changes the caller's list.
								filterIps.remove(bestIp);
							}
							if (filterIps.size() > 0) {
								builder.append(",");
							}
							Iterator<String> iterator = filterIps.iterator();
							while (iterator.hasNext()) {
								builder.append(iterator.next());
								if (iterator.hasNext()) {
									builder.append(",");
								}
							}
						}
						MediaSetPublisher setter = new MediaSetPublisher(setFinishedCallback);
						// Stored in SdkConfig before the publish is sent, regardless of how the
						// publish turns out.
						SdkConfig.bestMediaIp = builder.toString();
						setter.publishIpSet(sipAddress, vosUserId, builder.toString());
					}else{
						Logger.logError("handleProbeErrorImpl dns hostAddress not contains filterIp");
						// Reached when resolution gave an empty address; nothing is published in
						// this case.
						finishProbe();
					}
				} catch (Exception e) {
					Logger.logError("handleProbeErrorImpl dns error: "+e);
					finishProbe();
				}
			}
		}).start();
	}
	
	void startProbe() {
		// Calls made while a probe is running are dropped without notifying the listener.
		if (sInProbe) {
			Logger.logInfo("====>>> sInProbe true, ignore.");
			return;
		}
		sInProbe = true;
		// Failed checks still notify the listener. bestIp then holds its previous value, since it
		// is reset only further down.
		if (TextUtils.isEmpty(SdkConfig.getSipAddress())) {
			Logger.reportError("probe, sipAddress is empty");
			finishProbe();
			return;
		}
		if (TextUtils.isEmpty(SdkConfig.vosUserId)) {
			Logger.reportError("probe, vosUserId is empty");
			finishProbe();
			return;
		}

		// Snapshots taken here let later callbacks publish to the same target even if SdkConfig
		// changes during the probe.
		sipAddress = SdkConfig.getSipAddress();
		vosUserId = SdkConfig.vosUserId;

		bestIp = null;
		Logger.logDebug("==== ProbeManager start");
		// A non-positive probeTimeoutMs disables probing, and the listener receives a null bestIp.
		if( SdkConfig.probeTimeoutMs <= 0){
			Logger.reportInfo("Probe, udpProbeTimeout="+SdkConfig.probeTimeoutMs+", do not probe.");
			finishProbe();
		}else {
			MediaFilterPublisher publisher = new MediaFilterPublisher(filterCallback);
			publisher.publishFilter(sipAddress, vosUserId, SdkConfig.ispId);
		}
	}

	/**
	 * 筛选后的回调
	 */
	private MediaFilterPublisher.MediaFilterListener filterCallback = new MediaFilterPublisher.MediaFilterListener() {
		@Override
		public void onIpList(String[] ips) {
			//成功，则进行探测
			Logger.logInfo("=== onMediaFilterSuccess, goto probe");
			// A null or empty list goes to the DNS fallback with no candidates.
			if (ips != null && ips.length > 0) {
				MediaServerProbe probe = new MediaServerProbe(probeResultCallback);
				probe.probe(ips);
			}else{
				handleProbeError(new ArrayList<String>());
			}
		}

		@Override
		public void onError(int errCode) {
			Logger.logWarn("onMediaFilterFailed, errCode="+errCode);
			//失败，则直接通过dns获取mediaIp，并通知网络探测结束
			handleProbeError(new ArrayList<String>());
		}
	};

	/**
	 * 接口筛选失败或者网络探测失败之后，通过dns取IP，以及结合没有探测成功的IP，并通知设置结束
	 * @param filterIps 没有探测成功的IP，可能为空
	 */
	private void handleProbeError(List<String> filterIps) {
		for (String filterIp : filterIps) {
			Logger.logInfo("=== handleProbeError, filterIp: "+filterIp);
		}
		//因为此时可能在其他线程，所以放回主线程的looper进行后续处理
		if (NetUtil.isMainThread()) {
			resolveByDns(filterIps);
		}else{
			final List<String> filterIpParam = filterIps;
			AsyncRunner.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					resolveByDns(filterIpParam);
				}
			});
		}
	}

	/**
	 * 网络探测结束后的回调处理
	 */
	private final MediaServerProbe.ProbeCallback probeResultCallback = new MediaServerProbe.ProbeCallback() {
		@Override
		public void onProbeResult(List<String> filterIp, String bestMediaIp, String bestIpForLog) {
			Logger.logInfo("=== onMediaProbeResult, result="+bestMediaIp+", bestIp="+bestIpForLog);
			// Success is judged by bestIpForLog. bestMediaIp is only the string that gets stored
			// and published.
			if (TextUtils.isEmpty(bestIpForLog)) {
				//如果没有探测成功，尝试用接口筛选出来的和Dns解析出来的，上传给媒体服
				if (filterIp != null && filterIp.size() > 0) {
					handleProbeError(filterIp);
				}else{
					//如果筛选后的IP也为空，则仅仅作为探测失败处理
					Logger.logInfo("=== onMediaProbeResult, filterIp is null");
					finishProbe();
				}
			} else {
				// The listener receives bestIpForLog, not the published bestMediaIp string.
				bestIp = bestIpForLog;
				//上传bestMediaIp到VOS
				MediaSetPublisher setPublisher = new MediaSetPublisher(setFinishedCallback);
				SdkConfig.bestMediaIp = bestMediaIp;
				setPublisher.publishIpSet(sipAddress, vosUserId, bestMediaIp);
			}
		}
	};

	/**
	 * 最终设置的结果回调
	 */
	private final MediaSetPublisher.MediaSetListener setFinishedCallback = new MediaSetPublisher.MediaSetListener() {
		@Override
		public void onDone() {
			Logger.logInfo("=== onMediaSetFinished");
			//再回调给SipOnline进行后续处理
			finishProbe();
		}
	};
}
