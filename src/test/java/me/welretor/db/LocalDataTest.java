/*
 * Checks the local stores for products, session notes and attendee scans. Rows are written through
 * their DAOs or a scan job, then read back both directly and through cursor loaders. Loaders are
 * given a notification URI so a later write reloads them, and the tests idle the main looper until
 * the reloaded cursor shows the change. The scan test also needs the server and a signed-in event,
 * because the job uploads each scan before it is marked synced.
 */
package me.welretor.db;

import android.content.Context;
import android.support.v4.content.Loader;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.support.SquidSupportCursorLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.db.dao.AttendeeScanDAO;
import me.welretor.db.dao.ProductDao;
import me.welretor.db.dao.SessionNoteDAO;
import me.welretor.db.spec.AttendeeScan;
import me.welretor.db.spec.Product;
import me.welretor.db.spec.SessionNote;
import me.welretor.job.AttendeeScanJob;
import me.welretor.model.ProductExhib;
import me.welretor.testing.StandIn;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void productsAreCachedForTheirItemAndDisabledOnesDeleted() throws Exception {
        ProductDao dao = new ProductDao("301");
        // The image string closes and reopens a JSON string, so product P1 ends up with images
        // ["a.png","b.png"]; both products belong to item 301.
        dao.cacheAll(mContext, Arrays.asList(product("P1", "Arm", false, "a.png\",\"b.png"), product("P2", "Grip", false, "c.png")));
        SquidSupportCursorLoader<Product> byExhibitor = dao.getLoaderByExhibitorUID("e1", mContext);
        // Lets the loader reload on changes to Product.CONTENT_URI, which the wait for a count of
        // 1 depends on.
        byExhibitor.setNotificationUri(Product.CONTENT_URI);
        AtomicReference<SquidCursor<Product>> loaded = start(byExhibitor);
        StandIn.idleUntil(() -> loaded.get() != null && loaded.get().getCount() == 2);

        // Only the id and disabled flag matter here. The lowercase "p2" is expected to remove the
        // cached "P2", just as "e1" and "p1" elsewhere are expected to match "E1" and "P1".
        dao.cacheAll(mContext, Arrays.asList(product("p2", null, true, null)));
        StandIn.idleUntil(() -> loaded.get().getCount() == 1);
        List<Product> products = dao.getProductByItemId();
        assertEquals(1, products.size());
        assertEquals("Arm", products.get(0).getName());
        assertEquals("About Arm", products.get(0).getDescription());
        assertEquals(Arrays.asList("a.png", "b.png"), products.get(0).getImages());
        // Item 302 has no cached products, so products are kept per item.
        assertEquals(0, new ProductDao("302").getProductByItemId().size());

        AtomicReference<SquidCursor<Product>> one = start(dao.getLoaderByProductId("p1", mContext));
        StandIn.idleUntil(() -> one.get() != null);
        assertTrue(one.get().moveToFirst());
        assertEquals("E1", new Product(one.get()).getExhibitorID());
    }

    @Test
    public void notesArePersistedUpdatedListedNewestFirstAndDeleted() {
        SessionNoteDAO dao = new SessionNoteDAO();
        SessionNote first = new SessionNote().setSessionID("501").setTitle("Keynote").setContent("one").setUpdatedAt(1000L);
        dao.updateNoteWithSessionID(mContext, first);
        dao.updateNoteWithSessionID(mContext, new SessionNote().setSessionID("502").setTitle("Robots").setContent("two").setUpdatedAt(2000L));
        // first is changed in place by its setters and saved again for session 501, so the DAO
        // must replace that note rather than add a third.
        dao.updateNoteWithSessionID(mContext, first.setContent("one more").setUpdatedAt(3000L));
        assertTrue(shadowOf(mContext.getContentResolver()).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(SessionNote.CONTENT_URI)));

        List<SessionNote> notes = dao.getAllNotesByUser();
        assertEquals(2, notes.size());
        // Notes are listed newest first by updatedAt: session 501 at 3000 comes before 502 at
        // 2000.
        assertEquals("one more", notes.get(0).getContent());
        assertEquals("502", notes.get(1).getSessionID());

        SquidSupportCursorLoader<SessionNote> all = dao.getLoaderForAllNotes(mContext);
        all.setNotificationUri(SessionNote.CONTENT_URI);
        AtomicReference<SquidCursor<SessionNote>> loaded = start(all);
        StandIn.idleUntil(() -> loaded.get() != null && loaded.get().getCount() == 2);
        // The count only drops to 1 if this delete notifies the URI the loader watches.
        dao.deleteNoteWithSessionID(mContext, "502");
        StandIn.idleUntil(() -> loaded.get().getCount() == 1);
        AtomicReference<SquidCursor<SessionNote>> bySession = start(dao.getLoaderBySessionID("502", mContext));
        StandIn.idleUntil(() -> bySession.get() != null);
        assertEquals(0, bySession.get().getCount());
    }

    @Test
    public void scanIsStoredUploadedAndSyncedOrStaysUnsyncedWhenTheUploadFails() {
        StandInServer server = StandIn.server();
        StandIn.signIn("ann@welretor.test", "ann-pass-1", "200");
        // The server check right after relies on run() completing the upload before it returns.
        new AttendeeScanJob("501", "15", "dd://15", "200", "sync1", 1000L).run();
        assertEquals(1, server.scans().size());
        assertEquals("sync1", server.scans().get(0).get("syncId").getAsString());

        // With the server stopped, the second upload fails and that scan stays unsynced locally.
        server.stop();
        new AttendeeScanJob("501", "20", "dd://20", "200", "sync2", 2000L).run();
        List<AttendeeScan> scans = new AttendeeScanDAO().getAllAttendeesBySession("501", "200");
        assertEquals(2, scans.size());
        // Scans come back newest first: user 20's scan at 2000 precedes user 15's at 1000.
        assertEquals("20", scans.get(0).getScannedUserId());
        assertEquals(AttendeeScan.UNSYNCED, scans.get(0).getSyncStatus());
        assertEquals(AttendeeScan.SYNCED, scans.get(1).getSyncStatus());
        assertTrue(shadowOf(mContext.getContentResolver()).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(AttendeeScan.CONTENT_URI)));
    }

    private static ProductExhib product(String id, String name, boolean disabled, String images) {
        // The JSON is built by concatenation, so a null name becomes the text "null" and a null
        // images argument leaves the field out.
        String json = "{\"productID\":\"" + id + "\",\"name\":\"" + name + "\",\"description\":\"About " + name
                + "\",\"exhibitorID\":\"E1\",\"disabled\":" + disabled + (images == null ? "" : ",\"images\":[\"" + images + "\"]") + "}";
        return JsonServiceProvider.GSON.fromJson(json, ProductExhib.class);
    }

    /**
     * Returns a holder that each delivery from the loader overwrites, so it holds null until the
     * first load and later reflects reloads; callers idle the main looper until it is set.
     */
    private static <T> AtomicReference<T> start(Loader<T> loader) {
        AtomicReference<T> result = new AtomicReference<>();
        loader.registerListener(0, (l, data) -> result.set(data));
        loader.startLoading();
        return result;
    }
}
