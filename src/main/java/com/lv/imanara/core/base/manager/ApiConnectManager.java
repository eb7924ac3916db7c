/*
 * Single access point to the app server's XML API, built on a Retrofit client that is created
 * lazily the first time a request needs it. Requests come in two styles. Handler methods run their
 * call on a cached thread pool through post and send the result, or null on any exception, as
 * Message.obj with what 0. Observable methods only describe the call; it runs when subscribe puts
 * it on the io scheduler, and results go to the observer on the main thread. registFCMId is the
 * exception and blocks its caller. Every endpoint except version reads the stored InstallID at the
 * moment it runs.
 */
package com.lv.imanara.core.base.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lv.imanara.core.base.logic.network.result.ApiBrandListResult;
import com.lv.imanara.core.base.logic.network.result.ApiContactCodeResult;
import com.lv.imanara.core.base.logic.network.result.ApiCouponCountResult;
import com.lv.imanara.core.base.logic.network.result.ApiFavoriteShopResult;
import com.lv.imanara.core.base.logic.network.result.ApiFloatingAdResult;
import com.lv.imanara.core.base.logic.network.result.ApiImanaraIdResult;
import com.lv.imanara.core.base.logic.network.result.ApiInstallIdResult;
import com.lv.imanara.core.base.logic.network.result.ApiRegistrationIdResult;
import com.lv.imanara.core.base.logic.network.result.ApiResult;
import com.lv.imanara.core.base.logic.network.result.ApiShopListResult;
import com.lv.imanara.core.base.logic.network.result.ApiVersionResult;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.module.data.multi.info;
import com.mobprofs.retrofit.converters.SimpleXmlConverter;
import com.squareup.okhttp.OkHttpClient;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;
import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * アプリサーバ (module_setting.json の api.app_api_domain) との通信を行うマネージャ。
 * 応答は XML (Simple XML)。要求には InstallID と画面の WindowID を付ける。
 * Handler を取るメソッドは別スレッドで通信し、結果 (失敗時は null) を Message.obj にして Handler へ送る。
 * Observable を返すメソッドは {@link #subscribe(Observable, Observer)} でメインスレッドに結果を返す。
 */
public class ApiConnectManager {

    /** アプリサーバ API */
    interface AppServerApi {
        /**
         * Retrofit service: FormUrlEncoded POSTs send their fields in the body, GETs put values in
         * the query string, and each return type is the Simple XML class the response is parsed
         * into.
         */
        @FormUrlEncoded
        @POST("/registration_id")
        ApiRegistrationIdResult registrationId(@Field("window_id") String windowId, @Field("install_id") String installId,
                                               @Field("registration_id") String registrationId, @Field("os") String os);

        @GET("/coupon_count")
        ApiCouponCountResult couponCount(@Query("window_id") String windowId, @Query("install_id") String installId,
                                         @Query("lat") String lat, @Query("lon") String lon);

        /**
         * The User-Agent header is supplied per call by the caller rather than set once on the
         * client.
         */
        @FormUrlEncoded
        @POST("/cm_view")
        ApiResult cmView(@Header("User-Agent") String userAgent, @Field("window_id") String windowId,
                         @Field("install_id") String installId, @Field("cm_id") String cmId);

        @FormUrlEncoded
        @POST("/cm_click")
        ApiResult cmClick(@Header("User-Agent") String userAgent, @Field("window_id") String windowId,
                          @Field("install_id") String installId, @Field("cm_id") String cmId);

        @GET("/floating_ad")
        ApiFloatingAdResult floatingAd(@Query("window_id") String windowId, @Query("install_id") String installId);

        @FormUrlEncoded
        @POST("/install_id")
        ApiInstallIdResult installId(@Field("window_id") String windowId, @Field("install_id") String installId);

        @GET("/version")
        ApiVersionResult version(@Query("window_id") String windowId, @Query("os") String os,
                                 @Query("app_version") String appVersion);

        /**
         * Parsed into the info class instead of an ApiResult subclass.
         */
        @GET("/member_info_multi")
        info memberInfoMulti(@Query("window_id") String windowId, @Query("install_id") String installId);

        @FormUrlEncoded
        @POST("/member_attribute")
        ApiResult memberAttribute(@Field("window_id") String windowId, @Field("install_id") String installId,
                                  @Field("attributes") String attributesJson);

        @FormUrlEncoded
        @POST("/favorite/add")
        ApiFavoriteShopResult favoriteAdd(@Field("window_id") String windowId, @Field("install_id") String installId,
                                          @Field("shop_id") String shopId);

        @FormUrlEncoded
        @POST("/favorite/delete")
        ApiFavoriteShopResult favoriteDelete(@Field("window_id") String windowId, @Field("install_id") String installId,
                                             @Field("shop_id") String shopId);

        /**
         * shop_ids is one comma-joined string built by sendFavoriteShops.
         */
        @FormUrlEncoded
        @POST("/favorite/list")
        ApiFavoriteShopResult favoriteList(@Field("window_id") String windowId, @Field("install_id") String installId,
                                           @Field("shop_ids") String shopIds);

        @FormUrlEncoded
        @POST("/shop_coupon/download")
        ApiResult shopCouponDownload(@Field("window_id") String windowId, @Field("install_id") String installId,
                                     @Field("shop_id") String shopId, @Field("coupon_id") String couponId);

        @FormUrlEncoded
        @POST("/imanara_id")
        ApiImanaraIdResult imanaraId(@Field("window_id") String windowId, @Field("install_id") String installId);

        @GET("/brand_list")
        ApiBrandListResult brandList(@Query("window_id") String windowId, @Query("install_id") String installId);

        @GET("/contact_code")
        ApiContactCodeResult contactCode(@Query("window_id") String windowId, @Query("install_id") String installId);

        /**
         * range, limit and offset are boxed Integers so a null range can be passed through;
         * Retrofit leaves null query values out of the URL.
         */
        @GET("/shop_search")
        ApiShopListResult shopSearch(@Query("window_id") String windowId, @Query("install_id") String installId,
                                     @Query("lat") String lat, @Query("lon") String lon, @Query("range") Integer range,
                                     @Query("limit") Integer limit, @Query("offset") Integer offset,
                                     @Query("keyword") String keyword, @Query("area") String area,
                                     @Query("coupon_only") String couponOnly);

        @FormUrlEncoded
        @POST("/location")
        ApiResult location(@Field("window_id") String windowId, @Field("install_id") String installId,
                           @Field("lat") String lat, @Field("lon") String lon);
    }

    /**
     * Sent as the os value to the registration_id and version endpoints.
     */
    private static final String OS = "android";

    /**
     * Created by getInstance under the class lock; one instance serves the whole process.
     */
    private static ApiConnectManager sInstance;

    /** 結果をメインスレッドで受け取るためのスケジューラ */
    private static final Scheduler MAIN_THREAD = Schedulers.from(new Executor() {
        // The Handler is bound to the main Looper, so each task given to this executor is posted
        // to the main thread's message queue in order.
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            mHandler.post(command);
        }
    });

    /** Handler で結果を返す通信を行うスレッド */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Replaced together with mApi whenever initErrorHandler rebuilds the client.
     */
    private ErrorHandler mErrorHandler;
    /**
     * Null until initErrorHandler runs, either from init or lazily from api().
     */
    private AppServerApi mApi;

    private ApiConnectManager() {
    }

    /** 初期化 (アプリ起動時) */
    public static synchronized void init(Context context) {
        // Only forces the client to be built now; without it, api() builds the client on the first
        // request.
        getInstance().initErrorHandler();
    }

    public static synchronized ApiConnectManager getInstance() {
        // Lazy creation inside the synchronized method makes concurrent first callers share one
        // instance.
        if (sInstance == null) {
            sInstance = new ApiConnectManager();
        }
        return sInstance;
    }

    /** エラーハンドラを初期化し、その ErrorHandler で API クライアントを作り直す */
    public synchronized void initErrorHandler() {
        // Logs the URL, the error kind and, when an HTTP response exists, its status code, then
        // returns the same RetrofitError so the API method throws it unchanged.
        mErrorHandler = new ErrorHandler() {
            @Override
            public Throwable handleError(RetrofitError cause) {
                LogUtil.e("ApiConnectManager error: " + cause.getUrl() + " " + cause.getKind() + " "
                        + (cause.getResponse() != null ? cause.getResponse().getStatus() : ""));
                return cause;
            }
        };
        OkHttpClient okHttpClient = new OkHttpClient();
        // The 60-second read and connect timeouts apply to every request, including the blocking
        // one in registFCMId.
        okHttpClient.setReadTimeout(60L, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(60L, TimeUnit.SECONDS);
        // Responses are parsed by SimpleXmlConverter and request logging is off; the endpoint is
        // read from ModuleSettingManager each time the client is rebuilt.
        mApi = new RestAdapter.Builder()
                .setEndpoint(ModuleSettingManager.APP_API_DOMAIN)
                .setClient(new OkClient(okHttpClient))
                .setConverter(new SimpleXmlConverter())
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setErrorHandler(mErrorHandler)
                .build()
                .create(AppServerApi.class);
    }

    /**
     * Synchronized with initErrorHandler, so a caller never receives a half-built client; a
     * request made without init builds the client here.
     */
    private synchronized AppServerApi api() {
        if (mApi == null) {
            initErrorHandler();
        }
        return mApi;
    }

    private static String installId() {
        // Read from preferences on every request rather than cached, so a newly saved InstallID is
        // used by the next call.
        return PreferencesManager.getInstallId();
    }

    /**
     * FCM の登録 ID をサーバに登録する (空文字は登録解除)。呼び出したスレッドで通信する。
     *
     * @return 応答、通信に失敗した場合は null
     */
    public ApiRegistrationIdResult registFCMId(String windowId, Context context, String registrationId) {
        try {
            // Runs on the calling thread and blocks it until the server answers or a timeout hits.
            return api().registrationId(windowId, installId(), registrationId, OS);
        } catch (RuntimeException e) {
            // RetrofitError is a RuntimeException, so network, HTTP and parse failures all end
            // here and yield null.
            LogUtil.e("registFCMId failed: " + e);
            return null;
        }
    }

    /** 最終地点 (保存済みの緯度経度) の周りにあるクーポンの件数を取得し、handler へ送る */
    public void getCouponCount(final String windowId, Context context, Handler handler) {
        // Latitude and longitude are read from preferences on the caller's thread at call time,
        // before the request is queued.
        final String lat = PreferencesManager.getLat();
        final String lon = PreferencesManager.getLon();
        post(new Callable<Object>() {
            @Override
            public Object call() {
                return api().couponCount(windowId, installId(), lat, lon);
            }
        }, handler);
    }

    /** フローティング広告の表示をサーバに通知する */
    public void sendCMView(final String windowId, final String cmId, final String userAgent) {
        // A null handler makes this fire-and-forget: the response is dropped and a failure is only
        // logged by post.
        post(new Callable<Object>() {
            @Override
            public Object call() {
                return api().cmView(userAgent, windowId, installId(), cmId);
            }
        }, null);
    }

    /** フローティング広告のタップをサーバに通知する */
    public void sendCMClick(final String windowId, final String cmId, final String userAgent) {
        post(new Callable<Object>() {
            @Override
            public Object call() {
                return api().cmClick(userAgent, windowId, installId(), cmId);
            }
        }, null);
    }

    /** お気に入り店舗を登録し、応答 ({@link ApiFavoriteShopResult}、失敗時 null) を handler へ送る */
    public void addFavoriteShop(final String windowId, Context context, final String shopId, Handler handler) {
        post(new Callable<Object>() {
            @Override
            public Object call() {
                return api().favoriteAdd(windowId, installId(), shopId);
            }
        }, handler);
    }

    /** お気に入り店舗を削除し、応答 ({@link ApiFavoriteShopResult}、失敗時 null) を handler へ送る */
    public void deleteFavoriteShop(final String windowId, Context context, final String shopId, Handler handler) {
        post(new Callable<Object>() {
            @Override
            public Object call() {
                return api().favoriteDelete(windowId, installId(), shopId);
            }
        }, handler);
    }

    /** 端末のお気に入り店舗一覧をサーバに送り、応答 ({@link ApiFavoriteShopResult}、失敗時 null) を handler へ送る */
    public void sendFavoriteShops(final String windowId, Context context, final List<String> shopIds, Handler handler) {
        post(new Callable<Object>() {
            @Override
            public Object call() {
                // IDs are joined with commas, e.g. ["12","34"] becomes "12,34", and an empty list
                // becomes an empty string.
                return api().favoriteList(windowId, installId(), TextUtils.join(",", shopIds));
            }
        }, handler);
    }

    /** 店舗クーポンの取得をサーバに登録し、応答 ({@link ApiResult}、失敗時 null) を handler へ送る */
    public void downloadShopCoupon(final String windowId, Context context, final String shopId, final String couponId, Handler handler) {
        post(new Callable<Object>() {
            @Override
            public Object call() {
                return api().shopCouponDownload(windowId, installId(), shopId, couponId);
            }
        }, handler);
    }

    /** Imanara ID を再発行し、応答 ({@link ApiImanaraIdResult}、失敗時 null) を handler へ送る */
    public void refreshImanaraId(final String windowId, Context context, Handler handler) {
        post(new Callable<Object>() {
            @Override
            public Object call() {
                return api().imanaraId(windowId, installId());
            }
        }, handler);
    }

    /** InstallID を正規化する (未採番・無効な場合はサーバが採番する) */
    public Observable<ApiInstallIdResult> normalizeInstallId(final String windowId) {
        // fromCallable defers the request until subscription, and an exception from the call, such
        // as a RetrofitError, reaches onError instead of the caller.
        return Observable.fromCallable(new Callable<ApiInstallIdResult>() {
            @Override
            public ApiInstallIdResult call() {
                return api().installId(windowId, installId());
            }
        });
    }

    /** アプリと共通リソースのバージョン情報を取得する */
    public Observable<ApiVersionResult> getVersionInfo(final String windowId, final String appVersion) {
        // The only request without an InstallID; it carries just the window ID, os and app
        // version.
        return Observable.fromCallable(new Callable<ApiVersionResult>() {
            @Override
            public ApiVersionResult call() {
                return api().version(windowId, OS, appVersion);
            }
        });
    }

    /** 会員状態情報 (追加会員属性項目) を取得する */
    public Observable<info> getMemberInfoMulti(final String windowId) {
        return Observable.fromCallable(new Callable<info>() {
            @Override
            public info call() {
                return api().memberInfoMulti(windowId, installId());
            }
        });
    }

    /** フローティング広告を取得する */
    public Observable<ApiFloatingAdResult> getFloatingAdvertisement(final String windowId) {
        return Observable.fromCallable(new Callable<ApiFloatingAdResult>() {
            @Override
            public ApiFloatingAdResult call() {
                return api().floatingAd(windowId, installId());
            }
        });
    }

    /** 会員属性 (JSON) をサーバに送る */
    public Observable<ApiResult> sendMemberAttribute(final String windowId, final String attributesJson) {
        return Observable.fromCallable(new Callable<ApiResult>() {
            @Override
            public ApiResult call() {
                return api().memberAttribute(windowId, installId(), attributesJson);
            }
        });
    }

    /** 端末のお気に入り店舗一覧をサーバに送る */
    public Observable<ApiFavoriteShopResult> sendFavoriteShops(final String windowId, final List<String> shopIds) {
        // Same request as the Handler overload of sendFavoriteShops, returned as an Observable
        // instead of posted to a Handler.
        return Observable.fromCallable(new Callable<ApiFavoriteShopResult>() {
            @Override
            public ApiFavoriteShopResult call() {
                return api().favoriteList(windowId, installId(), TextUtils.join(",", shopIds));
            }
        });
    }

    /** ブランド一覧を取得する */
    public Observable<ApiBrandListResult> getBrandList(final String windowId) {
        return Observable.fromCallable(new Callable<ApiBrandListResult>() {
            @Override
            public ApiBrandListResult call() {
                return api().brandList(windowId, installId());
            }
        });
    }

    /** 顧客コードを取得する */
    public Observable<ApiContactCodeResult> getContactCode(final String windowId) {
        return Observable.fromCallable(new Callable<ApiContactCodeResult>() {
            @Override
            public ApiContactCodeResult call() {
                return api().contactCode(windowId, installId());
            }
        });
    }

    /**
     * 中心から range (m) 以内の店舗を近い順に検索する。
     * range, keyword (店舗名・住所), area (住所), couponOnly は null なら条件にしない。
     */
    public Observable<ApiShopListResult> searchShops(final String windowId, final double lat, final double lon,
                                                     final Integer range, final int limit, final int offset,
                                                     final String keyword, final String area,
                                                     final Boolean couponOnly) {
        return Observable.fromCallable(new Callable<ApiShopListResult>() {
            @Override
            public ApiShopListResult call() {
                // lat and lon are sent as String.valueOf of the doubles, e.g. 35.0 becomes "35.0";
                // couponOnly becomes "true" or "false", or stays null so the parameter is left
                // out.
                return api().shopSearch(windowId, installId(), String.valueOf(lat), String.valueOf(lon),
                        range, limit, offset, keyword, area,
                        couponOnly == null ? null : String.valueOf(couponOnly));
            }
        });
    }

    /** 現在地をサーバに送る */
    public Observable<ApiResult> sendCurrentLocation(final String windowId, final double lat, final double lon) {
        return Observable.fromCallable(new Callable<ApiResult>() {
            @Override
            public ApiResult call() {
                // Coordinates are turned into strings the same way as in searchShops.
                return api().location(windowId, installId(), String.valueOf(lat), String.valueOf(lon));
            }
        });
    }

    /** observable を別スレッドで実行し、結果を observer へメインスレッドで返す */
    public static <T> Subscription subscribe(Observable<T> observable, Observer<? super T> observer) {
        // subscribeOn runs the request on the io pool, and observeOn moves every callback,
        // including onError and onCompleted, onto the main thread through MAIN_THREAD;
        // unsubscribing the returned Subscription stops delivery.
        return observable.subscribeOn(Schedulers.io()).observeOn(MAIN_THREAD).subscribe(observer);
    }

    /** call を別スレッドで実行し、結果 (例外時は null) を handler へ送る */
    private static void post(final Callable<Object> call, final Handler handler) {
        // Each call takes a thread from the cached pool, which grows as needed and reuses idle
        // threads, so calls are not queued behind one another.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    // Any checked or unchecked exception from the request becomes a null result
                    // instead of escaping the pool thread.
                    result = call.call();
                } catch (Exception e) {
                    LogUtil.e("ApiConnectManager request failed: " + e);
                    result = null;
                }
                if (handler != null) {
                    // what is 0 and obj is the response object or null; the handler's own Looper
                    // decides which thread processes the message.
                    handler.sendMessage(Message.obtain(handler, 0, result));
                }
            }
        });
    }
}
