/*
 * Drives the logic classes that call the app server for startup, shops, points and member
 * attributes, each against a local stub server. Every fetcher reports through a listener that
 * appends a string to events. await polls, sleeping and draining the main looper, until events
 * reaches a given size or ten seconds pass, so each assertion reads a fixed index. offline()
 * points the app API at a closed port to force the failure paths. tearDown resets the server data
 * and reinitialises the shared singletons so that changes do not leak between tests.
 */
package com.lv.imanara.core.base.logic;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.lv.imanara.core.base.device.LocalStorage;
import com.lv.imanara.core.base.device.db.dao.MemberAttributeBrandMasterDao;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.manager.MemberAttributeManager;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.module.data.LVLocation;
import com.lv.imanara.core.module.data.ShopSearchCondition;
import com.lv.imanara.module.basic.Multipurpose1Activity;
import com.mv.tokai.stubserver.AppServerHandler;
import com.mv.tokai.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** 起動処理・店舗・会員属性のためにアプリサーバ (スタンドイン) と通信するクラス. */
@RunWith(RobolectricTestRunner.class)
public class StartupFetchersTest {

    /**
     * Built fresh for each test; it serves as the context that every fetcher needs.
     */
    private MAActivity act;
    /** リスナーに届いた結果 */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        StubServer.start();
        act = Robolectric.buildActivity(Multipurpose1Activity.class).setup().get();
        // Each test starts with an install id that the server normalizes from A01, fetched
        // blocking so that it is stored before any fetcher runs.
        PreferencesManager.setInstallId(ApiConnectManager.getInstance().normalizeInstallId("A01").toBlocking().single().installId);
        // Cleared last so that the indices in each test start at 0.
        events.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Restores the server-side values that the tests change: the Android version bounds and
        // the resource file name.
        JsonObject app = AppServerHandler.data().getAsJsonObject("app").getAsJsonObject("android");
        app.addProperty("min_version", "1.0.0");
        app.addProperty("latest_version", "1.1.2");
        AppServerHandler.data().getAsJsonObject("common_resource").addProperty("file", "html.zip");
        // ModuleSettingManager and ApiConnectManager are singletons shared across tests, so they
        // are reinitialised here after offline() changed the API domain.
        ModuleSettingManager.getInstance().init(act.getApplicationContext());
        ApiConnectManager.getInstance().initErrorHandler();
    }

    @Test
    public void installIdNormalizer_keepsIssuedIdAndReplacesOthers_failsOffline() {
        PreferencesManager.setInstallId(null);
        // With no stored id, the server issues a new one.
        normalize();
        assertEquals("succeeded", events.get(0));
        String issued = PreferencesManager.getInstallId();
        // An issued id is 32 lowercase hex characters and passes isValidInstallId.
        assertTrue(issued.matches("[0-9a-f]{32}") && PreferencesManager.isValidInstallId());
        // A second run keeps an issued id unchanged.
        normalize();
        assertEquals(issued, PreferencesManager.getInstallId());
        PreferencesManager.setInstallId("broken id");
        normalize();
        // An id that is not in the issued form is replaced.
        assertNotEquals("broken id", PreferencesManager.getInstallId());

        offline();
        normalize();
        // The index is 3 because each of the three earlier runs added one event.
        assertEquals("failed", events.get(3));
    }

    @Test
    public void versionChecker_outcomes() {
        JsonObject app = AppServerHandler.data().getAsJsonObject("app").getAsJsonObject("android");
        // With Z01 stored the callback's flag is false, and with Z00 it is true, so the flag
        // depends on the stored resource version.
        PreferencesManager.setZipFileVersion("Z01");
        checkVersion();
        assertEquals("checked false", events.get(0));
        PreferencesManager.setZipFileVersion("Z00");
        checkVersion();
        assertEquals("checked true", events.get(1));
        // A latest_version above the app's 1.1.2 switches the callback to onNewerVersionAvailable.
        app.addProperty("latest_version", "1.2.0");
        checkVersion();
        assertEquals("newer true", events.get(2));
        // A min_version of 1.1.3 wins over the newer-version case, even with latest 1.2.0 still
        // set, and gives onMustVersionUp; tearDown restores both values.
        app.addProperty("min_version", "1.1.3");
        checkVersion();
        assertEquals("must true", events.get(3));
        offline();
        checkVersion();
        assertEquals("failed", events.get(4));
    }

    @Test
    public void commonResourceUpdater_downloadsAndUnpacks_failureKeepsVersion() {
        File html = new File(act.getFilesDir(), "html");
        // The html directory is removed first, so the later exists check proves that the update
        // unpacked it.
        deleteAll(html);
        PreferencesManager.setZipFileVersion("Z00");
        updateResource();
        // On success, two proceed callbacks come before succeeded.
        assertEquals("proceed", events.get(0));
        assertEquals("proceed", events.get(1));
        assertEquals("succeeded", events.get(2));
        assertTrue(LocalStorage.exists(act, "html/version.txt"));
        // After unpacking, the stored version equals the one in the unpacked version.txt.
        assertEquals(LocalStorage.readFile(act, "html/version.txt").trim(), PreferencesManager.getZipFileVersion());

        events.clear();
        PreferencesManager.setZipFileVersion("Z00");
        // A file name the server cannot serve makes the download fail.
        AppServerHandler.data().getAsJsonObject("common_resource").addProperty("file", "no_such.zip");
        updateResource();
        // Here failed is the first event, and the stored version stays at Z00.
        assertTrue(events.get(0), events.get(0).startsWith("failed"));
        assertEquals("Z00", PreferencesManager.getZipFileVersion());
    }

    @Test
    public void floatingAdAndMemberInfo_storeWhatTheServerSent() {
        // An empty value is set first, so success later shows that the fetch stored a result.
        PreferencesManager.setCOMMERCIAL("");
        new FloatingAdvertisementFetcher(act, new FloatingAdvertisementFetcher.FloatingAdvertisementFetchedListener() {
            @Override
            public void onFetchFinished() {
                events.add("ad");
            }
        }).fetch();
        new MemberInfoMultiListUpdater(act, new MemberInfoMultiListUpdater.MemberInfoMultiListUpdateListener() {
            @Override
            public void onSucceeded() {
                events.add("member ok");
            }

            @Override
            public void onFailed() {
                events.add("member failed");
            }
        }).start();
        // Both fetchers run at the same time, and their two callbacks may arrive in either order,
        // which is why membership is checked with contains.
        await(2);
        assertTrue(events.contains("member ok"));
        assertEquals("success", PreferencesManager.getCOMMERCIAL());
        assertEquals("CM100", PreferencesManager.getCM_ID());
        // Only the path suffix is checked because the image URL includes the server's host.
        assertTrue(PreferencesManager.getCM_IMAGE().endsWith("/files/ad/cm100.png"));
        assertTrue(PreferencesManager.getCM_RESUME());
        assertTrue(MemberAttributeManager.getProperty("attribute_hobby").isUse());

        offline();
        events.clear();
        new FloatingAdvertisementFetcher(act, new FloatingAdvertisementFetcher.FloatingAdvertisementFetchedListener() {
            @Override
            public void onFetchFinished() {
                events.add("ad");
            }
        }).fetch();
        await(1);
        // Offline, the ad fetch still calls onFetchFinished but stores failure.
        assertEquals("failure", PreferencesManager.getCOMMERCIAL());
    }

    @Test
    public void shopSearch_nearestFirst_conditionsFilter() {
        LVLocation s001 = new LVLocation("35.1709", "136.9084");
        // Range 5000 returns S001 and S002, nearest first; with range 20000, couponOnly drops S002
        // and includes S003.
        assertEquals("[S001, S002]", search(s001, 5000, new ShopSearchCondition()));
        ShopSearchCondition couponOnly = new ShopSearchCondition();
        couponOnly.couponOnlySearch = true;
        assertEquals("[S001, S003]", search(s001, 20000, couponOnly));
        ShopSearchCondition keyword = new ShopSearchCondition();
        keyword.keyword = "ドラッグ";
        // Within the same range, the keyword condition matches only S003.
        assertEquals("[S003]", search(s001, 20000, keyword));

        android.location.Location at = new android.location.Location("gps");
        at.setLatitude(35.09);
        at.setLongitude(136.88);
        NearestShopFetcher nearest = new NearestShopFetcher(act);
        nearest.setNearestShopFetcherListener(new NearestShopFetcher.NearestShopFetcherListener() {
            @Override
            public void onFetched(Shop shop) {
                // A null shop is recorded as none.
                events.add(shop == null ? "none" : shop.getShopId());
            }
        });
        nearest.fetch(at);
        // The three searches each added a searched event first, so the nearest shop is the fourth
        // event, at index 3.
        await(4);
        assertEquals("S003", events.get(3));
    }

    @Test
    public void brandListAndContactCode() {
        BrandListUpdater brands = new BrandListUpdater(act);
        brands.setBrandListUpdateListener(new BrandListUpdater.BrandListUpdateListener() {
            @Override
            public void onUpdateFinished() {
                events.add("brands");
            }
        });
        brands.update();
        new ContactCodeFetcher(act, new ContactCodeFetcher.OnContactCodeFetchedListener() {
            @Override
            public void onContactCodeFetched(String contactCode) {
                events.add(String.valueOf(contactCode));
            }
        }).start();
        await(2);
        // The server's brand list ends up as three rows in the local brand master table.
        assertEquals(3, new MemberAttributeBrandMasterDao(act).selectBrandAll().size());
        // The two callbacks may arrive in either order, so the contact code is whichever event is
        // not brands.
        String code = events.get(events.get(0).equals("brands") ? 1 : 0);
        assertTrue(code, code.matches("TK\\d{8}"));
        // The last digit must be the sum of the seven digits before it modulo 10; for example,
        // TK1234567 sums to 28, giving the code TK12345678.
        int sum = 0;
        for (char c : code.substring(2, 9).toCharArray()) {
            sum += c - '0';
        }
        assertEquals(sum % 10, code.charAt(9) - '0');
    }

    @Test
    public void locationFixIsSavedAndReported_pointTotalFetched() {
        // Fine location is granted and the GPS provider enabled so that the sender can receive the
        // simulated fix.
        shadowOf(act.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) act.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        CurrentLocationSender sender = new CurrentLocationSender(act);
        sender.setOnLocationFoundListener(new CurrentLocationSender.OnLocationFoundListener() {
            @Override
            public void onLocationFound(android.location.Location location) {
                events.add("found " + location.getLatitude());
            }
        });
        sender.start();
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.17);
        fix.setLongitude(136.9);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        await(1);
        assertEquals("found 35.17", events.get(0));
        // The fix is also stored as User's current location, compared within 1e-9.
        assertEquals(35.17, com.lv.imanara.core.model.actor.User.getInstance().getCurrentLocation().getLatToDouble(), 1e-9);

        CurrentPointFetcher points = new CurrentPointFetcher(act);
        points.setOnCurrentPointFetchedListener(new CurrentPointFetcher.OnCurrentPointFetchedListener() {
            @Override
            public void onCurrentPointFetched(com.lv.imanara.core.maapi.result.MaBaasApiGetPointHistoryTotalResult result) {
                // 失効前のポイント 120 + 30 + 500, 直近の失効は 40 日後の 150
                events.add(result == null ? "null" : result.pointBarance + " " + result.pointNewestExpiration.pointCount);
            }
        });
        points.start();
        await(2);
        // Index 0 was the location event, so the point result is at index 1: balance 650 and
        // newest expiring count 150.
        assertEquals("650 150", events.get(1));
    }

    // ---- helpers ----

    private void normalize() {
        // Records the size first so that await waits for exactly one new callback, success or
        // failure.
        int n = events.size();
        new InstallIdNormalizer(act, new InstallIdNormalizer.InstallIdNormalizeListener() {
            @Override
            public void onSucceeded() {
                events.add("succeeded");
            }

            @Override
            public void onFailed() {
                events.add("failed");
            }
        }).execute();
        await(n + 1);
    }

    private void checkVersion() {
        int n = events.size();
        new VersionChecker(act, new VersionChecker.VersionCheckListener() {
            @Override
            public void onChecked(boolean update) {
                events.add("checked " + update);
            }

            @Override
            public void onNewerVersionAvailable(boolean update) {
                events.add("newer " + update);
            }

            @Override
            public void onMustVersionUp(boolean update) {
                events.add("must " + update);
            }

            @Override
            public void onCheckFailed() {
                events.add("failed");
            }
        }).check();
        await(n + 1);
    }

    private void updateResource() {
        new CommonResourceUpdater(act, new CommonResourceUpdater.CommonResourceFetchedListener() {
            @Override
            public void onProceed() {
                events.add("proceed");
            }

            @Override
            public void onSucceeded() {
                events.add("succeeded");
            }

            @Override
            public void onFailed(Throwable throwable) {
                events.add("failed " + throwable);
            }
        }).execute();
        // Unlike await, this waits for a terminal event, because the number of proceed callbacks
        // varies: two on success and none on failure. After ten seconds it returns quietly and
        // leaves the asserts to fail.
        long end = System.currentTimeMillis() + 10000;
        // && binds tighter than ||, so the loop stops once succeeded is present or the last event
        // starts with failed.
        while (!(events.contains("succeeded") || !events.isEmpty() && events.get(events.size() - 1).startsWith("failed"))
                && System.currentTimeMillis() < end) {
            idle();
        }
    }

    /**
     * Runs one search with request id 7 and the other fixed arguments, and returns the shop ids as
     * a list string such as [S001, S002]; the callback asserts that the id is echoed back.
     */
    private String search(LVLocation center, int range, ShopSearchCondition condition) {
        final List<String> ids = new ArrayList<>();
        new ShopSearchExecutor(act).fetch(center, range, condition, 4, 0, null, null, 7L,
                new ShopSearchExecutor.SearchShopListFetcherListener() {
                    @Override
                    public void onFetched(List<Shop> shops, long requestId) {
                        assertEquals(7L, requestId);
                        for (Shop shop : shops) {
                            ids.add(shop.getShopId());
                        }
                        events.add("searched");
                    }
                });
        // ids is filled before searched is added, so once await returns, the list is complete.
        await(events.size() + 1);
        return ids.toString();
    }

    private void offline() {
        // Port 1 on the loopback host has no server, so requests fail; the error handler is set up
        // again after the domain changes.
        ModuleSettingManager.APP_API_DOMAIN = "http://127.0.0.1:1/app/";
        ApiConnectManager.getInstance().initErrorHandler();
    }

    /**
     * Waits up to ten seconds; the failure message lists the events that did arrive.
     */
    private void await(int count) {
        long end = System.currentTimeMillis() + 10000;
        while (events.size() < count && System.currentTimeMillis() < end) {
            idle();
        }
        assertTrue("no answer: " + events, events.size() >= count);
    }

    private static void idle() {
        try {
            // The short sleep lets background threads post their results before the main looper is
            // drained; an interrupt becomes a test failure.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that is not empty; listFiles
     * returns null for a plain file or a missing path.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
