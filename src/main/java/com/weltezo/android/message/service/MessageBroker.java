/*
 * Keeps one process-wide ACCS connection and moves it through app, user, Agoo and alias binding,
 * holding outgoing requests until the user is bound. init configures the client and starts the app
 * bind. The app-bind success callback schedules a delayed user bind on the main handler, and
 * bindUser schedules both the user bind and the Agoo/alias bind. Each stage is tracked by a
 * BindingState field guarded by lock. Requests are serialized to JSON and sent only while
 * userBindingState is BOUND; before that they wait in pendingMessages, which the user-bind success
 * callback flushes. unbindUser resets the states so a later init starts over.
 */
package com.weltezo.android.message.service;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.uc.android.library.easyipc.util.IPCUtil;

import com.google.gson.GsonBuilder;
import com.weltezo.android.common.gson.ExcludeFieldStrategy;
import com.weltezo.android.manager.AppKeys;
import com.weltezo.android.message.pojo.RequestMessage;
import com.weltezo.android.util.ChannelUtils;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;
import com.taobao.accs.ACCSClient;
import com.taobao.accs.ACCSManager;
import com.taobao.accs.AccsClientConfig;
import com.taobao.accs.AccsException;
import com.taobao.accs.IAppReceiver;
import com.taobao.agoo.ICallback;
import com.taobao.agoo.IRegister;
import com.taobao.agoo.TaobaoRegister;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.mezu.MeizuRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

public class MessageBroker {
  
  /**
   * Each constant carries a mutable retry counter. Enum constants are singletons, so a counter
   * belongs to the constant and not to the stage: every field currently holding FAILED reads and
   * bumps the same count.
   */
  private enum BindingState {
    INITIAL,
    BINDING,
    BOUND,
    FAILED;
    
    /**
     * Ceiling checked by tryBindUser and tryBindAgoo against the counter of the stage's current
     * constant; at 5 they stop issuing calls.
     */
    public static final int MAX_RETRY = 5;
    
    public int retry;
  }
  
  // 2: 测试环境，0: 线上环境
  private static final int accsEnv = AppGlobals.isDebug()
      ? 2
      : 0;
  /**
   * Used both as the serviceMap key and as the target service of every AccsRequest built in
   * sendToAccs, so the two agree within one build.
   */
  private static final String serviceId = AppGlobals.isDebug()
      ? "draratro_android_test"
      : "draratro";
  private static final String appKey = AppKeys.appKey;
  /**
   * volatile so the double-checked read in getInstance sees a fully constructed object published
   * by another thread.
   */
  private static volatile MessageBroker instance;
  private Context context;
  private ACCSClient accsClient;
  /**
   * Requests waiting for a bound user, guarded by lock; flushed in insertion order by onBindUser
   * on success and cleared by unbindUser.
   */
  private List<RequestMessage> pendingMessages = new ArrayList<>();
  /**
   * init, bindUser, unbindUser, sendRequest and both tryBind methods synchronize on this monitor,
   * as do the app-bind callback and the pending flush.
   */
  private final Object lock = new Object();
  private BindingState appBindingState = BindingState.INITIAL;
  private BindingState agooBindingState = BindingState.INITIAL;
  private BindingState aliasBindingState = BindingState.INITIAL;
  private BindingState userBindingState = BindingState.INITIAL;
  private String userId;
  /**
   * Holds the single service id mapped to the DefaultAccsService class name; appReceiver returns
   * it from getService and getAllServices.
   */
  private final Map<String, String> serviceMap = new HashMap<String, String>() {
    private static final long serialVersionUID = 2527336442338823324L;
    
    {
      put(serviceId, DefaultAccsService.class.getCanonicalName());
    }
  };
  /**
   * ACCS callback sink; the bind and unbind callbacks drive the state machine, the rest only log.
   */
  private IAppReceiver appReceiver = new IAppReceiver() {
    
    // Counts consecutive app-bind failures. With maxRetry 10, bindApp is reissued after failures 1
    // through 9, and the tenth failure stops retrying.
    private int retryCount;
    private final int maxRetry = 10;
    
    @Override
    public void onBindApp(int errorCode) {
      synchronized (lock) {
        // Only code 200 counts as success; any other code marks the app bind FAILED.
        appBindingState = errorCode == 200 ? BindingState.BOUND : BindingState.FAILED;
        if (appBindingState == BindingState.BOUND) {
          retryCount = 0;
          // Clears the counter on whichever constant the user stage holds, so the scheduled
          // tryBindUser passes its MAX_RETRY check.
          userBindingState.retry = 0;
          AppLogger.info("accs bind app succeeded!");
          // The user bind is started only after the app bind succeeds; tryBindUser skips it while
          // userId is still empty.
          scheduleUserBind();
        } else {
          AppLogger.warn("accs bind app failed, errorCode=%d", errorCode);
          if (++retryCount < maxRetry) {
            AppLogger.info("retrying...");
            // Retries at once, without the one-second delay used for user binds, while still
            // holding lock.
            accsClient.bindApp(ChannelUtils.getChannel(), appReceiver);
          }
        }
      }
    }
    
    @Override
    public void onUnbindApp(int errorCode) {
      // Resets without taking lock, letting a later init bind the app again.
      appBindingState = BindingState.INITIAL;
      if (errorCode == 200) {
        AppLogger.info("errorCode=%d", errorCode);
      } else {
        AppLogger.warn("errorCode=%d", errorCode);
      }
    }
    
    @Override
    public void onBindUser(String userId, int errorCode) {
      // The state is set outside lock; only the pending flush below is synchronized.
      userBindingState = errorCode == 200 ? BindingState.BOUND : BindingState.FAILED;
      if (userBindingState == BindingState.BOUND) {
        AppLogger.info("bindUser succeeded! userId=%s, errorCode=%d", userId, errorCode);
        // Failures count on FAILED, so that is the counter a success clears.
        BindingState.FAILED.retry = 0;
        // Sends in queue order, then clears the list so a later successful bind cannot send the
        // same requests twice.
        synchronized (lock) {
          if (!pendingMessages.isEmpty()) {
            for (RequestMessage pendingMessage : pendingMessages) {
              sendToAccs(pendingMessage);
            }
            pendingMessages.clear();
          }
        }
      } else {
        AppLogger.warn("userId=%s, errorCode=%d", userId, errorCode);
        AppLogger.warn("bindUser failed! will retry with userId: %s", MessageBroker.this.userId);
        // Bumps FAILED.retry. After five failures with no success clearing that counter,
        // tryBindUser stops calling bindUser.
        userBindingState.retry++;
        scheduleUserBind();
      }
    }
    
    @Override
    public void onUnbindUser(int errorCode) {
      userBindingState = BindingState.INITIAL;
      if (errorCode == 200) {
        AppLogger.info("errorCode=%d", errorCode);
      } else {
        AppLogger.warn("errorCode=%d", errorCode);
      }
    }
    
    @Override
    public void onSendData(String dataId, int errorCode) {
      if (errorCode == 200) {
        AppLogger.info("dataId=%s, errorCode=%d", dataId, errorCode);
      } else {
        AppLogger.warn("dataId=%s, errorCode=%d", dataId, errorCode);
      }
    }
    
    @Override
    public void onData(String userId, String dataId, byte[] data) {
      // Only the payload length is logged; a null payload logs 0.
      AppLogger.info("userId=%s, dataId=%s, data_len=%d", userId, dataId, ((data == null) ? 0 : data.length));
    }
    
    @Override
    public String getService(String serviceId) {
      return serviceMap.get(serviceId);
    }
    
    @Override
    public Map<String, String> getAllServices() {
      return serviceMap;
    }
  };
  
  public static MessageBroker getInstance() {
    if (instance == null) {
      synchronized (MessageBroker.class) {
        if (instance == null) {
          instance = new MessageBroker();
        }
      }
    }
    return instance;
  }
  
  /**
   * Returns early while the app bind is BINDING or BOUND. From INITIAL or FAILED it sets the
   * environment, builds a keep-alive config, creates the "default" client, starts bindApp and
   * registers Agoo. An AccsException marks the app bind FAILED, so a later call, for example from
   * sendRequest, tries again.
   */
  public void init(Context context) {
    // Keeps the application context rather than the caller's, so the singleton does not hold an
    // Activity; this happens even on the early return below.
    this.context = context.getApplicationContext();
    
    synchronized (lock) {
      if (appBindingState == BindingState.BINDING || appBindingState == BindingState.BOUND) {
        return;
      }
      appBindingState = BindingState.BINDING;
      
      try {
        AppLogger.info("initializing...");
        ACCSClient.setEnvironment(MessageBroker.this.context, accsEnv);
        AccsClientConfig config = new AccsClientConfig.Builder()
            .setAppKey(appKey)
            .setConfigEnv(accsEnv)
            .setTag("default")
            .setInappHost(getInappHost())
            .setChannelHost(getChannelHost())
            .setKeepAlive(true)
            .build();
        ACCSClient.init(MessageBroker.this.context, config);
        // The tag matches the one set in the config above.
        accsClient = ACCSClient.getAccsClient("default");
        accsClient.bindApp(ChannelUtils.getChannel(), appReceiver);
        initAgoo();
      } catch (AccsException e) {
        AppLogger.warn("failed to init accs: %s", e);
        appBindingState = BindingState.FAILED;
      }
    }
  }
  
  /**
   * A null or empty userId is ignored. Otherwise the id is stored and both binds are posted one
   * second later, so they run after this call has released lock.
   */
  void bindUser(String userId) {
    if (TextUtils.isEmpty(userId)) {
      AppLogger.warn("empty userId");
      return;
    }
    synchronized (lock) {
      this.userId = userId;
      scheduleUserBind();
      scheduleAgooBind();
    }
  }
  
  void unbindUser() {
    synchronized (lock) {
      AppLogger.debug("unbinding user: %s", userId);
      // Queued requests are discarded instead of being sent for the next user.
      pendingMessages.clear();
      // Resetting app, agoo and alias state lets the next init rebind from scratch. Clearing userId
      // makes any already scheduled tryBindUser a no-op.
      appBindingState = BindingState.INITIAL;
      agooBindingState = BindingState.INITIAL;
      aliasBindingState = BindingState.INITIAL;
      userId = null;
      accsClient.unbindUser();
      
      TaobaoRegister.removeAlias(context, new ICallback() {
        @Override
        public void onSuccess() {
          AppLogger.info("removeAlias succeeded");
        }
        
        @Override
        public void onFailure(String errorCode, String errorMessage) {
          AppLogger.warn("removeAlias failed");
        }
      });
    }
  }
  
  /**
   * Test host when accsEnv is 2, online host otherwise; getChannelHost follows the same rule.
   */
  private static String getInappHost() {
    return accsEnv == 2
        ? "msgacs.waptest.taobao.com"
        : "openacs.m.taobao.com";
  }
  
  private static String getChannelHost() {
    return accsEnv == 2
        ? "acs.waptest.taobao.com"
        : "openjmacs.m.taobao.com";
  }
  
  
  /**
   * The receive service is set before register. The agooCallback passed to register schedules the
   * Agoo and alias binds on success. Any exception is logged and swallowed before initIpc runs, so
   * no vendor registrar is started.
   */
  private void initAgoo() {
    TaobaoRegister.setAgooMsgReceiveService(DefaultAgooService.class.getCanonicalName());
    try {
      TaobaoRegister.register(context,
          "default", appKey, null, ChannelUtils.getChannel(), agooCallback);
      AppLogger.info("init agoo: %s", DefaultAgooService.class.getCanonicalName());
      initIpc();
    } catch (Exception e) {
      AppLogger.warn("register agoo failed: %s", e.getMessage());
      e.printStackTrace();
    }
  }
  
  /**
   * 调用的是easy-ipc框架，用于跨进程启动
   */
  private void initIpc() {
    IPCUtil.execute(context, MessageBroker::initAgooPush);
  }
  
  /**
   * 根据不同厂商注册推送 支持“小米”“华为”“oppo”“魅族”厂商 （需要用到easy-ipc）
   */
  private static void initAgooPush(){
    Context context = AppGlobals.getAppContext();
    String phoneBrand = Build.BRAND;
    AppLogger.debug("initAgoo start: phoneBrand=%s", Build.BRAND);
    if ("huawei".equalsIgnoreCase(phoneBrand)
        || "honor".equalsIgnoreCase(phoneBrand)) {//honor 即华为荣耀
      HuaWeiRegister.register(AppGlobals.getApplication());
    } else if ("xiaomi".equalsIgnoreCase(phoneBrand)) {
      MiPushRegistar.register(context,
          context.getString(R.string.xiaomi_app_id),
          context.getString(R.string.xiaomi_app_key));
    } else if("oppo".equalsIgnoreCase(phoneBrand)){
      OppoRegister.register(context,
          context.getString(R.string.oppo_app_key),
          context.getString(R.string.oppo_app_secret));
    } else if("meizu".equalsIgnoreCase(phoneBrand)){
      MeizuRegister.register(context,
          context.getString(R.string.meizu_app_id),
          context.getString(R.string.meizu_appkey));
    }
  }
  
  <T> void sendRequest(RequestMessage<T> request) {
    // Sends immediately only when a client exists and the user bind is BOUND; otherwise the
    // request is queued and init is called to start a connection.
    if (request == null) {
      throw new IllegalArgumentException("request cannot be null");
    }
    
    // The check, the scan and the add hold the lock, so the flush in onBindUser cannot run between
    // them.
    synchronized (lock) {
      if (accsClient != null && userBindingState == BindingState.BOUND) {
        sendToAccs(request);
      } else {
        // At most one syncMsg is queued. With [bind, syncMsg] pending, a new syncMsg is dropped
        // and the queue stays [bind, syncMsg]; the early return also skips init.
        if ("syncMsg".equals(request.header.cmd)) {
          for (RequestMessage pendingMessage : pendingMessages) {
            if ("syncMsg".equals(pendingMessage.header.cmd)) {
              AppLogger.info("there's a pending syncMsg, the most recent one will be discarded");
              return;
            }
          }
        }
      
        AppLogger.debug("saved message into pending list, dataId=%s, cmd=%s", request.header.id, request.header.cmd);
        pendingMessages.add(request);
        //发消息触发链接
        init(context);
      }
    }
  }
  
  /**
   * Serializes the whole request with Gson, skipping fields rejected by ExcludeFieldStrategy. The
   * UTF-8 bytes are sent with the current userId and serviceId, using the header id as the data
   * id. Both callers hold lock and reach here only with accsClient set.
   */
  private void sendToAccs(RequestMessage request) {
    String requestString = new GsonBuilder()
        .setExclusionStrategies(ExcludeFieldStrategy.INSTANCE)
        .create().toJson(request);
    ACCSManager.AccsRequest accsRequest = new ACCSManager.AccsRequest(userId, serviceId,
        requestString.getBytes(StandardCharsets.UTF_8), request.header.id);
    accsClient.sendData(accsRequest);
    AppLogger.debug("sending message, dataId=%s, cmd=%s, %s",
        request.header.id, request.header.cmd, requestString);
  }
  
  /**
   * Posts tryBindUser to the main thread after 1000 ms; several posts may queue up, and the
   * BINDING/BOUND check in tryBindUser keeps only one bindUser in flight.
   */
  private void scheduleUserBind() {
    AppGlobals.getMainHandler().postDelayed(this::tryBindUser, 1000);
  }
  
  /**
   * Calls bindUser only when the counter is under MAX_RETRY, userId is set and the stage is
   * INITIAL or FAILED. It marks BINDING first, so later scheduled attempts skip until a callback
   * resolves.
   */
  private void tryBindUser() {
    synchronized (lock) {
      
      if (userBindingState.retry < BindingState.MAX_RETRY) {
        if (!(TextUtils.isEmpty(userId)
            || userBindingState == BindingState.BINDING
            || userBindingState == BindingState.BOUND)) {
          userBindingState = BindingState.BINDING;
          accsClient.bindUser(userId);
        }
      }
    }
  }
  
  private void scheduleAgooBind() {
    AppGlobals.getMainHandler().postDelayed(this::tryBindAgoo, 1000);
  }
  
  /**
   * Runs two independent steps under lock. First bindAgoo, unless already BINDING or BOUND or out
   * of retries. Then setAlias with the current userId under the same rules, skipped when no user
   * is set. Their callbacks update state without lock.
   */
  private void tryBindAgoo() {
    synchronized (lock) {
      if (!(agooBindingState == BindingState.BINDING
          || agooBindingState == BindingState.BOUND)) {
        if (agooBindingState.retry < BindingState.MAX_RETRY) {
          agooBindingState = BindingState.BINDING;
          TaobaoRegister.bindAgoo(context, new ICallback() {
            @Override
            public void onSuccess() {
              AppLogger.info("bindAgoo succeeded");
              agooBindingState = BindingState.BOUND;
              BindingState.FAILED.retry = 0;
            }
            
            @Override
            public void onFailure(String errorCode, String errorMessage) {
              AppLogger.warn("bindAgoo failed: %s, %s", errorCode, errorMessage);
              agooBindingState = BindingState.FAILED;
              // The increment lands on FAILED, the constant also used by the alias and user
              // stages, so their failures add to one count.
              agooBindingState.retry++;
            }
          });
        }
      }
      
      if (userId == null) {
        return;
      }
      if (!(aliasBindingState == BindingState.BINDING
          || aliasBindingState == BindingState.BOUND)) {
        if (aliasBindingState.retry < BindingState.MAX_RETRY) {
          aliasBindingState = BindingState.BINDING;
          TaobaoRegister.setAlias(context, userId, new ICallback() {
            @Override
            public void onSuccess() {
              AppLogger.info("setAlias succeeded");
              aliasBindingState = BindingState.BOUND;
              BindingState.FAILED.retry = 0;
            }
            
            @Override
            public void onFailure(String errorCode, String errorMessage) {
              AppLogger.warn("setAlias failed: %s, %s", errorCode, errorMessage);
              aliasBindingState = BindingState.FAILED;
              aliasBindingState.retry++;
            }
          });
        }
      }
    }
  }
  
  /**
   * Registration success clears the counter on the alias stage's current constant and schedules
   * tryBindAgoo. Failure marks Agoo FAILED without scheduling another attempt.
   */
  private IRegister agooCallback = new IRegister() {
    
    @Override
    public void onSuccess(String deviceToken) {
      AppLogger.info("agoo: %s", deviceToken);
      aliasBindingState.retry = 0;
      scheduleAgooBind();
    }
    
    @Override
    public void onFailure(String errorCode, String errorMessage) {
      AppLogger.warn("agoo: %s, %s", errorCode, errorMessage);
      agooBindingState = BindingState.FAILED;
    }
  };
  
}
