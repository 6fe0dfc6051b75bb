/*
 * Reads and changes the user's server-side lists (favourite channels, playlists, pin code,
 * purchases, app registrations) through the UserDataApi given by ServiceLocator. Each public
 * method picks a path and builds a payload, then calls one of three helpers: elements reads a list
 * page by page, modifyElement sends one ADD or REPLACE change, and deleteElement removes an
 * element by id. The helpers catch request failures, so callers get false from writes and null
 * from reads instead of an exception. Favourites use a separate path in kids mode.
 */
package ru.cn.api.userdata;

import android.content.Context;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import ru.cn.api.ServiceLocator;
import ru.cn.api.userdata.elementclasses.ApplicationClass;
import ru.cn.api.userdata.elementclasses.BookmarkClass;
import ru.cn.api.userdata.elementclasses.CatalogueItemClass;
import ru.cn.api.userdata.elementclasses.GooglePlayReceipt;
import ru.cn.api.userdata.elementclasses.PurchaseClass;
import ru.cn.api.userdata.replies.ActionResult;
import ru.cn.api.userdata.replies.ActionResults;
import ru.cn.api.userdata.replies.ChangeOperation;
import ru.cn.api.userdata.replies.Element;
import ru.cn.api.userdata.replies.ElementsReply;
import ru.cn.api.userdata.replies.ModifyRequest;
import ru.cn.api.userdata.replies.ModifyRequestChange;
import ru.cn.api.userdata.replies.ModifyRequests;
import ru.cn.api.userdata.retrofit.UserDataApi;
import ru.cn.utils.KidsObject;

public class UserData {
    private static final String TAG = "UserDataAPI";

    public static List<Element<CatalogueItemClass>> getFavoriteChannels(Context context) throws Exception {
        return elements(ServiceLocator.userData(context), favoritesPath(context));
    }

    public static boolean addFavoriteChannel(Context context, CatalogueItemClass item) throws Exception {

        UserDataApi api = ServiceLocator.userData(context);
        // The catalogue item id doubles as the element id, which delFavoriteChannel later passes
        // to deleteElement.
        String element_id = item.catalogue_item_id;

        return modifyElement(api,
                             favoritesPath(context),
                             new ModifyRequestChange(ru.cn.api.userdata.replies.ChangeOperation.ADD),
                             element_id,
                             item);
    }

    public static boolean delFavoriteChannel(Context context, CatalogueItemClass item) throws Exception {

        UserDataApi api = ServiceLocator.userData(context);
        return deleteElement(api, favoritesPath(context), item.catalogue_item_id);
    }

    public static List<Element<BookmarkClass>> getUserPlaylists(Context context) throws Exception {
        return elements(ServiceLocator.userData(context), "bookmarks/playlists");
    }

    public static boolean addUserPlaylist(Context context, String bookmark_title, String bookmark_url) throws Exception {
        return sendUserPlaylistData(context, new ModifyRequestChange(ChangeOperation.ADD), bookmark_title, bookmark_url);
    }

    /**
     * REPLACE is sent under the element id the URL gives, so it targets the playlist stored under
     * that URL.
     */
    public static boolean updateUserPlaylist(Context context, String bookmark_title, String bookmark_url) throws Exception {
        return sendUserPlaylistData(context, new ModifyRequestChange(ChangeOperation.REPLACE), bookmark_title, bookmark_url);
    }

    /**
     * Playlists added through sendUserPlaylistData are stored under their URL, so that URL is the
     * id to pass for them.
     */
    public static boolean delUserPlaylist(Context context, String playlist_id) throws Exception {
        UserDataApi api = ServiceLocator.userData(context);

        return deleteElement(api, "bookmarks/playlists", playlist_id);
    }

    public static boolean sendPurchase(Context context, String store_id, GooglePlayReceipt receipt) throws Exception {

        UserDataApi api = ServiceLocator.userData(context);
        PurchaseClass purchase = new PurchaseClass();
        purchase.store_id = store_id;
        purchase.purchase_info = receipt;

        ModifyRequestChange change = new ModifyRequestChange(ChangeOperation.ADD);

        // Purchases are the only write here sent with a null element id.
        return modifyElement(api, "purchases", change, null, purchase);
    }

    public static boolean addApplication(Context context, String device_id, String element_id, String token, String version) throws Exception {
        return sendApplication(context, new ModifyRequestChange(ChangeOperation.ADD), device_id, element_id, token, version);
    }

    public static List<ru.cn.api.userdata.replies.Element<CatalogueItemClass>> getPinCode(Context context) throws Exception {
        UserDataApi api = ServiceLocator.userData(context);
        return elements(api, "parental_control/pincode");
    }

    public static boolean addPinCode(Context context, String pin) throws Exception {
        UserDataApi api = ServiceLocator.userData(context);
        // The pin is stored both as the element id and as catalogue_item_id, with catalogue_id
        // "pincode"; clearPin deletes by that id.
        CatalogueItemClass d = new CatalogueItemClass();
        d.catalogue_item_id = pin;
        d.catalogue_id = "pincode";

        return modifyElement(api, "parental_control/pincode", new ModifyRequestChange(ChangeOperation.ADD), pin, d);
    }


    public static boolean clearPin(Context context, String pin) throws Exception {

        UserDataApi api = ServiceLocator.userData(context);

        // addPinCode stores the pin as its element id.
        return deleteElement(api, "parental_control/pincode", pin);
    }

    public static boolean modifyApplication(Context context, String device_id, String element_id, String token, String version) throws Exception {
        return sendApplication(context, new ModifyRequestChange(ChangeOperation.REPLACE), device_id, element_id, token, version);
    }

    // Loads all elements page by page, 20 at a time
    private static <T> List<ru.cn.api.userdata.replies.Element<T>> elements(UserDataApi api, String path) throws Exception {

        List<ru.cn.api.userdata.replies.Element<T>> elements = new ArrayList<>();

        if (api != null) {
            // first is the offset of the next page and is reset to the count loaded so far; with
            // total_count 45, requests go out at 0, 20 and 40, and the loop ends once 45 elements
            // are held.
            int first = 0;

            try {
                ru.cn.api.userdata.replies.ElementsReply<T> reply;
                do {
                    // The cast through raw Call lets one API method serve every element type; T is
                    // unchecked here, and the payload class is chosen by ElementsDeserializer from
                    // the reply.
                    Call<ElementsReply<T>> call = (Call<ElementsReply<T>>) (Call) api.elements(path,
                                                               "list",
                                                               "json",
                                                               20,
                                                               first,
                                                               null,
                                                               null);

                    reply = call.execute().body();
                    elements.addAll(reply.elements);
                    first = elements.size();
                }
                while (first < reply.total_count);
            }
            catch (Exception e) {
                // Pages already read are dropped, so a failure gives null rather than a partial
                // list, while a null api gives an empty list.
                elements = null;
                ThrowableExtension.printStackTrace(e);
            }
        }

        return elements;
    }

    /**
     * Wraps one change in a single ModifyRequest inside a ModifyRequests batch and counts it a
     * success only if the first result code is 200 or 201. A null api fails inside the try and
     * gives false.
     */
    private static <T> boolean modifyElement(UserDataApi api, String path, ModifyRequestChange change, String element_id, T element_data) {

        boolean success = false;

        ModifyRequest request = new ModifyRequest(element_id);
        // The caller's change object is altered in place to carry the payload.
        change.attributes = element_data;
        request.changes.add(change);

        ModifyRequests modify_request = new ModifyRequests();
        modify_request.modifyRequests.add(request);

        try {
            Call<ActionResults> call = api.modify(path,
                                                  "modify",
                                                  "json",
                                                  modify_request);

            // Only the first result is read, since exactly one request is in the batch.
            ActionResult result = call.execute().body().results.get(0);

            if (result.code == HttpURLConnection.HTTP_OK ||
                    result.code == HttpURLConnection.HTTP_CREATED) {
                success = true;
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return success;
    }

    private static boolean deleteElement(UserDataApi api, String path, String id) throws Exception {

        boolean success = false;
        if (api != null) {
            try {
                // The id goes as one "id=<id>" string; a pin of 1234 becomes "id=1234".
                Call<ActionResults> call = api.delete(path, "delete", "json", "id=" + id);
                Response<ActionResults> response = call.execute();
                ActionResults actionResults = response.body();
                ActionResult result = actionResults.results.get(0);
                if (result.code == HttpURLConnection.HTTP_OK || result.code == HttpURLConnection.HTTP_CREATED) {
                    success = true;
                }
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return success;
    }

    private static boolean sendApplication(Context context,
                                           ModifyRequestChange change,
                                           String device_id,
                                           String element_id,
                                           String token,
                                           String version) throws Exception {

        UserDataApi api = ServiceLocator.userData(context);
        ApplicationClass application = new ApplicationClass();
        // Every registration is sent with the same fixed title; only device, token and version
        // vary.
        application.title = "Peers.TV";
        application.device_id = device_id;
        application.push_token = token;
        application.version = version;

        return modifyElement(api, "applications", change, element_id, application);
    }

    private static boolean sendUserPlaylistData(Context context,
                                                ModifyRequestChange change,
                                                String bookmark_title,
                                                String bookmark_url) throws Exception {

        UserDataApi api = ServiceLocator.userData(context);
        BookmarkClass bookmark = new BookmarkClass();
        bookmark.bookmark_title = bookmark_title;
        bookmark.bookmark_url = bookmark_url;

        // The bookmark URL is the element id, so an update that changes the URL addresses a
        // different element from the one first added.
        return modifyElement(api, "bookmarks/playlists", change, bookmark_url, bookmark);
    }

    private static String favoritesPath(Context context) {
        // Kids mode reads and writes a separate favourites list, so switching modes between calls
        // changes which list is used.
        return KidsObject.isKidsMode(context) ? "child_favourites/tv/channels" : "favourites/tv/channels";
    }
}
