/*
 * Runs an Android service that owns one shared XMPP connection, built from the configured host,
 * port and service name and the stored account. Callers use start and stop, and each sends the
 * service an intent whose event extra is 1 or 0. onStartCommand then either disconnects, or, when
 * no connected connection exists, builds, connects and logs in a new one through CallRequests. The
 * static connection field is shared by isXmppConnected, the connect and disconnect tasks and the
 * listener, which clears it on close or failed reconnection. After login, a chat listener attaches
 * a TcpMessageHandler to each chat the ChatManager creates.
 */
package com.beltanex.sdk.tcp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.beltanex.sdk.FYNativeHelper;
import com.beltanex.sdk.FYSdkLogger;
import com.beltanex.sdk.request.CallRequests;
import com.beltanex.sdk.config.AccountConfig;
import com.beltanex.sdk.config.ServerConfig;
import com.beltanex.xmpp.AbstractXMPPConnection;
import com.beltanex.xmpp.ConnectionConfiguration;
import com.beltanex.xmpp.ConnectionListener;
import com.beltanex.xmpp.XMPPConnection;
import com.beltanex.xmpp.chat.Chat;
import com.beltanex.xmpp.chat.ChatManager;
import com.beltanex.xmpp.chat.ChatManagerListener;
import com.beltanex.xmpp.tcp.XMPPTCPConnection;
import com.beltanex.xmpp.tcp.XMPPTCPConnectionConfiguration;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

public class FYTcpService extends Service {

	Context appContext ;
	/**
	 * Shared by every caller of the class. It is assigned only by a connect attempt, and set to
	 * null by the listener's close and reconnection-failed callbacks or by a failed attempt that
	 * still owns it.
	 */
	public static AbstractXMPPConnection connection ;
	/**
	 * Replaced with a new handler after each successful login, and read by the chat listener when
	 * a chat is created.
	 */
	TcpMessageHandler messageHandler ;
	public static void start(Context context){
		try{
			FYSdkLogger.trace();
			if(context==null){
				FYSdkLogger.warn();
				return ;
			}
			Intent intent = new Intent();
			intent.setClass(context, FYTcpService.class);
			// onStartCommand treats any nonzero event as a request to connect.
			intent.putExtra("event", 1);
			context.startService(intent);
		}catch(Exception e){
			FYSdkLogger.logError("[TCP] startTcpService error:"+e.getMessage());
		}
	}
	
	public static void stop(Context context){
		try{
			FYSdkLogger.trace();
			if(context==null){
				FYSdkLogger.warn();
				return ;
			}
			Intent intent = new Intent();
			intent.setClass(context, FYTcpService.class);
			intent.putExtra("event", 0);
			// Stop also goes through startService, with event 0, so the service only runs a
			// disconnect and is not stopped here.
			context.startService(intent);
		}catch(Exception e){
			FYSdkLogger.logError("[TCP] stopTcpService error:"+e.getMessage());
		}
	}
	
	public static boolean isXmppConnected(){
		if(connection!=null && connection.isConnected()){
			return true ;
		}else{
			return false ;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only, so clients cannot bind to it.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Cached so the worker task can read server and account configuration.
		appContext = getApplicationContext();
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A missing event extra reads as 0, so such an intent causes a disconnect.
			int event = intent.getIntExtra("event", 0);
			switch (event) {
			case 0:
				FYSdkLogger.trace();
				disConnectXMPP();// 关闭连接
				break;
			default:
				FYSdkLogger.trace();
				// A live connection is left alone, so repeated start calls do not open a second
				// one.
				if(connection!=null && connection.isConnected()){
					new StringBuilder("[TCP] TcpService already connected =>").append(connection.isConnected());
					FYSdkLogger.trace();
					return START_STICKY;
				}else{
					startConnectLoginXMPP();// 登录
				}
				break;
			}
		}
		// With START_STICKY the system may restart the service with a null intent, which the null
		// check above ignores.
		return START_STICKY;
	}
	
	private void startConnectLoginXMPP() {
		// The whole connect and login runs inside CallRequests.execute rather than directly in
		// onStartCommand.
		CallRequests.execute(new Runnable() {
			public void run() {
				AbstractXMPPConnection created = null ;
				try {
					String host = ServerConfig.getHost(appContext);
					int port = ServerConfig.getPort(appContext);
					String serviceName = ServerConfig.getServiceName(appContext);
					String username = AccountConfig.getUsername(appContext);
					String pwd = new String(AccountConfig.getPassword(appContext).getBytes(),"UTF-8");
					FYSdkLogger.trace();
					if(!TextUtils.isEmpty(pwd)){
						// The stored password is decrypted only when it is non-empty; an empty one
						// fails the check below.
						pwd = FYNativeHelper.decryptPwd(pwd);
					}
					FYSdkLogger.logTaggedInfo("TCP", "host:"+host+", port:"+port+", serviceName:"+serviceName+", username:"+username+", pwd:"+(TextUtils.isEmpty(pwd) ? "" : "******"));
					boolean ok = false ;
					// Fields are checked in the order username, password, service name, host. The
					// first empty one is logged and no connection is made. The port is not
					// checked.
					if(TextUtils.isEmpty(username)){
						FYSdkLogger.logTaggedError("TCP", "FYTcpService username is empty");
					}else if(TextUtils.isEmpty(pwd)){
						FYSdkLogger.logTaggedError("TCP", "FYTcpService pwd is empty");
					}else if(TextUtils.isEmpty(serviceName)){
						FYSdkLogger.logTaggedError("TCP", "FYTcpService serviceName is empty");
					}else if(TextUtils.isEmpty(host)){
						FYSdkLogger.logTaggedError("TCP", "FYTcpService host is empty");
					}else{
						ok = true ;
					}
					if(ok){
						SSLContext context = SSLContext.getInstance("SSL");
				        context.init(null, null, new SecureRandom());
						XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
								.setUsernameAndPassword(username, pwd)
								.setServiceName(serviceName)
								.setHost(host)
								.setPort(port)
								.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
								.setCustomSSLContext(context)
								.setHostnameVerifier(new TcpHostnameVerifier())
								.setConnectTimeout(10000).build();
						// The old connection loses the shared listener before it disconnects, so
						// its close callback cannot null the field after the new connection is
						// assigned.
						if(connection!=null){
							connection.removeConnectionListener(connectionListener);
							connection.disconnect();
						}
						created = new XMPPTCPConnection(config);
						connection = created;
						// The listener is added before connect so that this attempt's connected
						// and authenticated events are reported.
						// 监听连接情况
						connection.addConnectionListener(connectionListener);
						// connect must finish before login. An exception from either jumps to the
						// catch and skips the handler and chat listener setup.
						connection.connect();
						connection.login();
						
						messageHandler = new TcpMessageHandler(appContext);
						FYSdkLogger.trace();
						createChatListener();//监听聊天消息
					}
				} catch (Exception e) {
					FYSdkLogger.logException("[TCP] startConnectLoginXMPP error", e);
					if(created!=null){
						created.removeConnectionListener(connectionListener);
						created.disconnect();
					}
					// The field is cleared only if it still holds this attempt's connection.
					if(connection==created){
						connection = null ;
					}
				}
			}
		});
	}
	/**
	 * 创建一个消息处理监听
	 */
	private void createChatListener(){
		// Reads the static field, so it must run after the new connection has been assigned.
		ChatManager chatManager = ChatManager.getInstanceFor(connection);
		chatManager.addChatListener(new ChatManagerListener() {
			@Override
			public void chatCreated(Chat chat, boolean createdLocally) {
				try {
					// Removing first keeps the handler from being added twice to the same chat.
					chat.removeMessageListener(messageHandler);
					chat.addMessageListener(messageHandler);// 接收消息
				} catch (Exception e) {
					FYSdkLogger.logException("[TCP] createChatListener error",e);
				}
			}

		});
	}
	
	/**
	 * 断开连接
	 */
	private void disConnectXMPP() {
		CallRequests.execute(new Runnable() {
			public void run() {
				//在后台关闭连接
				try {
					// Only a connected connection is disconnected, and this task does not clear
					// the field itself.
					if(connection!=null && connection.isConnected()){
						connection.disconnect();
					}
				} catch (Exception e) {
					FYSdkLogger.logException("[TCP] disConnectXMPP error", e);
				}
			}
		});
	}
	
	/**
	 * XMPP 监听回调
	 */
	ConnectionListener connectionListener = new ConnectionListener() {
		
		@Override
		public void reconnectionSuccessful() {
			FYSdkLogger.logTaggedInfo("TCP", "FYTcpService reconnectionSuccessful");
		}
		
		@Override
		public void reconnectionFailed(Exception exception) {
			FYSdkLogger.logTaggedError("TCP", "FYTcpService reconnectionFailed:"+exception.getMessage());
			// Clearing the field makes isXmppConnected return false, and lets the next start build
			// a fresh connection.
			connection = null ;
		}
		
		@Override
		public void reconnectingIn(int seconds) {
			FYSdkLogger.logTaggedInfo("TCP", "FYTcpService reconnectingIn:"+seconds);
		}
		
		@Override
		public void connectionClosedOnError(Exception exception) {
			FYSdkLogger.logTaggedError("TCP", "FYTcpService connectionClosedOnError:"+exception.getMessage());
			connection = null ;
		}
		
		@Override
		public void connectionClosed() {
			FYSdkLogger.logTaggedInfo("TCP", "FYTcpService connectionClosed");
			connection = null ;
		}
		
		@Override
		public void connected(XMPPConnection xmppConnection) {
			FYSdkLogger.logTaggedInfo("TCP", "FYTcpService connected");
		}
		
		@Override
		public void authenticated(XMPPConnection connection, boolean flag) {
			FYSdkLogger.logTaggedInfo("TCP", "FYTcpService authenticated, resumed:"+flag);
		}
	};
	

}
