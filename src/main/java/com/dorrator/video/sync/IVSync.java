/*
 * Keeps local content-provider tables for products, resources, category items, media and
 * categories in step with JSON arrays, and queues usage events for upload. Each sync method
 * follows the same steps: it indexes the incoming JSON by id, walks a cursor over the existing
 * rows to schedule updates and deletes, schedules inserts for whatever was not matched, and then
 * applies everything with one applyBatch followed by a notifyChange. syncItem splits a category's
 * items by type and calls syncCategoryProduct and syncCategoryResource before applying its own
 * batch. syncResources and syncCategoryResource call syncMedia for each resource that has a media
 * array, and each of those calls commits its own batch at once. Events are written by
 * logEventWithType, and syncEvents uploads every stored event row and then deletes the rows it
 * sent.
 */
package com.dorrator.video.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.dorrator.video.database.IVDBContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only state is the context and its resolver, fixed at construction; each sync call builds and
 * applies its own list of operations, so calls share no in-progress data.
 */
public class IVSync {

    /**
     * Each constant is turned into a lower-case string by the three-argument logEventWithType, and
     * that string is stored in the event's type column.
     */
    public enum EventType {
        EventTypeLogin, 
        EventTypeViewSegment, 
        EventTypeDownloadStart,
        EventTypeDownloadComplete,
        EventTypeFavorite,
        EventTypeUnfavorite
    }
    
	private static final String TAG = "IVSync";

	/**
	 * Holds the application context, which getInstance supplies, so the singleton does not keep an
	 * Activity alive.
	 */
	private final Context mContext;
	private final ContentResolver mContentResolver;
	
	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static IVSync instance;
	
	private IVSync(Context context) {
		mContext = context;
		mContentResolver = mContext.getContentResolver();
	}
	
	/**
	 * Synchronized so that two threads making the first call concurrently cannot build two
	 * instances. Once the instance exists, the context argument of later calls is ignored.
	 */
	static public synchronized IVSync getInstance(Context context) {
		if (instance == null) {
			instance = new IVSync(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * Sync products with the database
	 * @param products The products to sync
	 * @param accountId The accountId that products belong to
	 */
	public void syncProducts(JSONArray products, int accountId) 
			throws JSONException, RemoteException, OperationApplicationException 
	{

		// Only this account's product rows are read. Products of other accounts are never updated
		// or deleted by this method.
		Uri uri = IVDBContract.Product.CONTENT_URI;
		// The comparison and update code below read these columns by position, so the numbered
		// comments, the getInt/getString indices and this array must change together.
		String[] projection = new String[] {
				"_id",					// 0
				"account_id",			// 1
				"company",				// 2
				"disable_streaming",		// 3
				"disable_downloads",		// 4
				"title",					// 5
				"description",			// 6
				"created_at",			// 7
				"date_purchased",		// 8
				"start_date",			// 9
				"end_date",				// 10
				"share_url",				// 11
				"cover_original",		// 12
				"cover_thumbnail",		// 13
				"cover_small",			// 14
				"banner_original",		// 15
				"banner_thumbnail",		// 16
				"banner_small",			// 17
				"sort_order",			// 18
		};
		String[] where_select = new String[] { Integer.toString(accountId) };

		// Incoming products keyed by product_id. After the cursor pass, whatever is left in the
		// map is scheduled for insert.
		HashMap<Integer, JSONObject> entryMap = new HashMap<Integer, JSONObject>();

		// If a product_id appears twice, the later entry replaces the earlier one in the map but
		// keeps its own index. For example, ids [5, 7, 5] leave 5 at sort_order 2 and 7 at
		// sort_order 1.
		for (int i=0; i < products.length(); i++) {
			JSONObject entry = products.getJSONObject(i);
			// The array position becomes the stored sort_order, counted from 0. This writes into
			// the caller's JSON objects.
			entry.put("sort_order", i);
			entryMap.put(entry.getInt("product_id"), entry);
		}

		ArrayList<ContentProviderOperation> changeList = new ArrayList<ContentProviderOperation>();
		// A Product row's _id is the server product_id, because inserts below set _id explicitly,
		// so the row can be matched directly against the map.
		Cursor c = mContentResolver.query(uri, projection, "account_id=?", where_select, null);
		while (c.moveToNext()) {

			int _id = c.getInt(0);

			JSONObject entry = entryMap.get(_id);
			if (entry != null) {

				// Removing the matched entry means a product already stored is never inserted a
				// second time.
				entryMap.remove(_id);

				// Check to see if it's updated

				String banner_original = null;
				String banner_thumbnail = null;
				String banner_small = null;
				String cover_original = null;
				String cover_thumbnail = null;
				String cover_small = null;
				// The images block is optional, and when it is absent all six image columns become
				// null. If banner_image or cover_art is present, all three size keys are required:
				// a missing key throws JSONException, and the method exits before anything is
				// applied.
				if (entry.has("images") ) {

					JSONObject images = entry.getJSONObject("images");

					if ( images.has("banner_image") ) {
						JSONObject banner = images.getJSONObject("banner_image");
						banner_original = banner.getString("original");
						banner_thumbnail = banner.getString("thumbnail");
						banner_small = banner.getString("small");
					}
					if (images.has("cover_art")) {
						JSONObject cover = images.getJSONObject("cover_art");
						cover_original = cover.getString("original");
						cover_thumbnail = cover.getString("thumbnail");
						cover_small = cover.getString("small");

					}

				}
				// These getters throw JSONException when a key is missing. A single malformed
				// product therefore aborts the whole sync, with no partial batch.
				int new_account_id = entry.getInt("account_id");
				int new_created_at = entry.getInt("created_at");
				int new_date_purchased = entry.getInt("date_purchased");
				int new_start_date = entry.getInt("start_date");
				int new_end_date = entry.getInt("end_date");
				String new_company = entry.getString("company");
				String new_title = entry.getString("title");
				String new_description = entry.getString("description");
				String new_share_url = entry.getString("share_url");
				boolean new_disable_streaming = entry.getBoolean("disable_streaming");
				boolean new_disable_downloads = entry.getBoolean("disable_downloads");
				int new_sort_order = entry.getInt("sort_order");

				// Booleans are stored as integers and read back as greater than zero. The image
				// columns are compared with null checks on both sides, because they are
				// legitimately null when the JSON has no images. Any single difference, including
				// a changed position, rewrites the whole row.
				if (c.getInt(1) != new_account_id 
						|| c.getInt(7) != new_created_at
						|| c.getInt(8) != new_date_purchased
						|| c.getInt(9) != new_start_date
						|| c.getInt(10) != new_end_date
						|| (c.getInt(3) > 0 != new_disable_streaming)
						|| (c.getInt(4) > 0 != new_disable_downloads)
						|| ! c.getString(2).equals(new_company)
						|| ! c.getString(5).equals(new_title)
						|| ! c.getString(6).equals(new_description)
						|| ! c.getString(11).equals(new_share_url)
						|| ( c.getString(12) == null && cover_original != null ) || ( c.getString(12) != null && !c.getString(12).equals(cover_original))
						|| ( c.getString(13) == null && cover_thumbnail != null ) || ( c.getString(13) != null && !c.getString(13).equals(cover_thumbnail))
						|| ( c.getString(14) == null && cover_small != null ) || ( c.getString(14) != null && !c.getString(14).equals(cover_small))
						|| ( c.getString(15) == null && banner_original != null ) || ( c.getString(15) != null && !c.getString(15).equals(banner_original))
						|| ( c.getString(16) == null && banner_thumbnail != null ) || ( c.getString(16) != null && !c.getString(16).equals(banner_thumbnail))
						|| ( c.getString(17) == null && banner_small != null ) || ( c.getString(17) != null && !c.getString(17).equals(banner_small))
						|| c.getInt(18) != new_sort_order ) {

					// The update targets a single row by appending _id to the table URI, e.g. id
					// 42 gives the product URI plus /42.
					Uri productUri = IVDBContract.Product.CONTENT_URI.buildUpon().appendPath(Integer.toString(_id)).build();
					Log.d(TAG, "Scheduling update: " + productUri);

					// Every column is rewritten, not only the fields that changed, so the row ends
					// up exactly matching the JSON.
					changeList.add(ContentProviderOperation.newUpdate(productUri)
							.withValue("account_id", accountId)
							.withValue("company", new_company)
							.withValue("disable_streaming", new_disable_streaming)
							.withValue("disable_downloads", new_disable_downloads)
							.withValue("title", new_title)
							.withValue("description", new_description)
							.withValue("created_at", new_created_at)
							.withValue("date_purchased", new_date_purchased)
							.withValue("start_date", new_start_date)
							.withValue("end_date", new_end_date)
							.withValue("share_url", new_share_url)
							.withValue("cover_original", cover_original)
							.withValue("cover_thumbnail", cover_thumbnail)
							.withValue("cover_small", cover_small)
							.withValue("banner_original", banner_original)
							.withValue("banner_thumbnail", banner_thumbnail)
							.withValue("banner_small", banner_small)
							.withValue("sort_order", new_sort_order)
							.build());		
				}

			} else {

				// A product of this account that is missing from the incoming array is deleted. An
				// empty array therefore deletes every product row of the account.
				Uri productUri = IVDBContract.Product.CONTENT_URI.buildUpon().appendPath(Integer.toString(_id)).build();
				Log.d(TAG, "Scheduling delete: " + productUri);

				changeList.add(ContentProviderOperation.newDelete(productUri).build());
			}
		}
		c.close();

		// HashMap iteration order is unspecified, so inserts are not issued in array order. The
		// stored sort_order is what keeps the position.
		for (JSONObject e : entryMap.values()) {
			Log.d(TAG, "Scheduling insert: product_id=" + e.getInt("product_id"));

			String banner_original = null;
			String banner_thumbnail = null;
			String banner_small = null;
			String cover_original = null;
			String cover_thumbnail = null;
			String cover_small = null;
			if ( e.has("images") ) {

				JSONObject images = e.getJSONObject("images");

				if( images.has("banner_image") ) {
					JSONObject banner = images.getJSONObject("banner_image");
					banner_original = banner.getString("original");
					banner_thumbnail = banner.getString("thumbnail");
					banner_small = banner.getString("small");
				}
				if (images.has("cover_art")) {
					JSONObject cover = images.getJSONObject("cover_art");
					cover_original = cover.getString("original");
					cover_thumbnail = cover.getString("thumbnail");
					cover_small = cover.getString("small");
				}

			}

			// _id is set to product_id so that the next sync can match this row by its _id.
			changeList.add(ContentProviderOperation.newInsert(IVDBContract.Product.CONTENT_URI)
					.withValue("_id", e.getInt("product_id"))
					.withValue("account_id", e.getInt("account_id"))
					.withValue("company", e.getString("company"))
					.withValue("disable_streaming", e.getBoolean("disable_streaming"))
					.withValue("disable_downloads", e.getBoolean("disable_downloads"))
					.withValue("title", e.getString("title"))
					.withValue("description", e.getString("description"))
					.withValue("created_at", e.getInt("created_at"))
					.withValue("date_purchased", e.getInt("date_purchased"))
					.withValue("start_date", e.getInt("start_date"))
					.withValue("end_date", e.getInt("end_date"))
					.withValue("share_url", e.getString("share_url"))
					.withValue("cover_original", cover_original)
					.withValue("cover_thumbnail", cover_thumbnail)
					.withValue("cover_small", cover_small)
					.withValue("banner_original", banner_original)
					.withValue("banner_thumbnail", banner_thumbnail)
					.withValue("banner_small", banner_small)
					.withValue("sort_order", e.getInt("sort_order"))
					.build()
					);
		}

		// The batch and the notification are skipped when nothing differs, so observers only hear
		// about real changes.
		if(changeList.size()>0) {
			mContentResolver.applyBatch("com.smartbasketball.video", changeList);

			// The null observer notifies every registered observer, and false means the change is
			// not requested to be synced to the network.
			mContentResolver.notifyChange(
					IVDBContract.Product.CONTENT_URI,
					null,
					false);
		}
	}

	/**
	 *	Sync resources with the database
	 *	@param resources The resources to sync
	 *	@param productId productId that resource belong to
	 */
	public void syncResources(JSONArray resources, int productId) 
			throws JSONException, RemoteException, OperationApplicationException 
	{

		Uri productResourceUri = IVDBContract.ProductResource.CONTENT_URI;
		Uri resourceUri = IVDBContract.Resource.CONTENT_URI;
		// Product-resource link rows. The table is read without a selection, so links belonging to
		// other products are seen as well.
		String[] prProjection = new String[] {
				"productResource._id",					// 0
				"productResource.product_id",			// 1
				"productResource.resource_id",			// 2
				"productResource.sort_order",			// 3
		};

		String[] rProjection = new String[] {
				"_id",					// 0
				"type",					// 1
				"title",				// 2
				"description",			// 3
				"duration",				// 4
				"start_date",			// 5
				"end_date",				// 6
				"share_url",			// 7
				"cover_original",		// 8
				"cover_thumbnail",		// 9
				"cover_small",			// 10
				"download_url",			// 11
				"extension"				// 12
		};

		// Incoming resources keyed by resource_id, used to look up the JSON for link rows, updates
		// and inserts.
		HashMap<Integer, JSONObject> resourceMap = new HashMap<Integer, JSONObject>();
		// Starts with every incoming id and loses each id that appears in any link row. What
		// remains has no link anywhere and gets a new Resource row.
		ArrayList<Integer> insertList = new ArrayList<Integer>();

		// Pairs a link row id with its resource id, so that both the link row and the resource row
		// can be deleted together.
		class Deletable {

			int id;
			int resourceId;

			Deletable(int id, int resourceId) {
				this.id = id;
				this.resourceId = resourceId;
			}
		}

		// Links of this product whose resource is no longer listed. The second cursor pass prunes
		// this list before anything is deleted.
		ArrayList<Deletable> deletableList = new ArrayList<Deletable>();
		// Maps resource_id to its array index, which is the wanted link sort_order. Entries still
		// present after the first pass have no link to this product and become new link rows.
		HashMap<Integer, Integer> lookupList = new HashMap<Integer, Integer>(); //productResource
		// Resources that already exist in some link row and so must be compared field by field
		// against the Resource table.
		HashMap<Integer, JSONObject> updateMap = new HashMap<Integer, JSONObject>(); //resource

		for (int i=0; i < resources.length(); i++) {
			JSONObject resource = resources.getJSONObject(i);
			resourceMap.put(resource.getInt("resource_id"), resource);
			// Ids are added in array order. A duplicate id is added twice, and a single remove
			// call below drops only one occurrence.
			insertList.add(resource.getInt("resource_id"));
			lookupList.put(resource.getInt("resource_id"), i);
			if (resource.has("media")) {
				// syncMedia commits its own batch right away, so media changes persist even if
				// this method later throws before its own batch.
				syncMedia(resource.getJSONArray("media"), resource.getInt("resource_id"));
			}
		}

		ArrayList<ContentProviderOperation> changeList = new ArrayList<ContentProviderOperation>();
		Cursor c = mContentResolver.query(productResourceUri, prProjection, null, null, null);

		while (c.moveToNext()) {

			int pr_id = c.getInt(0);
			int pr_product_id = c.getInt(1);
			// Boxed on purpose: insertList.remove with an Integer removes that value, while an int
			// argument would remove by list position. For example, with an int 10 it would try to
			// remove element 10.
			Integer pr_resource_id = c.getInt(2);
			int pr_sort_order = c.getInt(3);

			JSONObject res = resourceMap.get(pr_resource_id);

			// A link whose resource is no longer listed is a delete candidate only when it belongs
			// to this product. Links of other products are left alone.
			if(res == null) {
				//Matched Product, Schedule a delete for later
				if(productId == pr_product_id) {
					deletableList.add(new Deletable(pr_id, pr_resource_id));
				}
			} else {
				// The resource already has a link somewhere, so its Resource row exists and only
				// needs comparing, not inserting.
				insertList.remove(pr_resource_id);
				// Only the first link row seen for a resource registers it, so a resource linked
				// from several products is compared once.
				if(updateMap.get(pr_resource_id) == null) {
					updateMap.put(pr_resource_id, resourceMap.get(pr_resource_id));
				}

				// Example: incoming [10, 20] gives lookupList {10:0, 20:1}. An existing link (this
				// product, 10, sort 1) is updated to sort 0 and 10 is removed from lookupList, and
				// 20 is left over to become a new link with sort 1.
				if(productId == pr_product_id) {

					//If already exists we don't need to insert it
					if( lookupList.get(pr_resource_id) == null ) {
						// A missing lookupList entry here means an earlier row already handled
						// this product and resource pair, so a duplicate link row gets no second
						// update.
						continue;
					}
					int new_pr_sort_order = lookupList.get(pr_resource_id);
					// Removing the entry stops the insert loop further down from creating a second
					// link for the same pair.
					lookupList.remove(pr_resource_id);
					if(pr_sort_order != new_pr_sort_order) {
						//Schedule an update for sort order
						Uri prUri = IVDBContract.ProductResource.CONTENT_URI.buildUpon().appendPath(Integer.toString(pr_id)).build();
						changeList.add(ContentProviderOperation.newUpdate(prUri)
								.withValue("sort_order", new_pr_sort_order)
								.build()
								);
					}
				}
			}
		}

		//Make sure not to delete existing matched resources
		c.moveToPosition(-1);
		// The rewound cursor walks all link rows again, this time to find resources that other
		// products still use.
		while (c.moveToNext()) {
			int pr_product_id = c.getInt(1);
			int pr_resource_id = c.getInt(2);

			// A candidate whose resource is linked under another product is dropped. This cancels
			// both of its deletes, the link row as well as the shared resource row.
			for(int i=0; i<deletableList.size(); i++) {
				Deletable d = deletableList.get(i);
				if(d.resourceId == pr_resource_id  && pr_product_id != productId) {
					deletableList.remove(i);
				}
			}
		}

		c.close();
		// Every Resource row is read, but only those registered in updateMap are compared.
		c = mContentResolver.query(resourceUri, rProjection, null, null, null);
		while (c.moveToNext()) {
			int id = c.getInt(0);
			JSONObject res = updateMap.get(id);
			if(res != null) {

				// Unlike products, a resource must have cover_art. A missing cover_art throws
				// JSONException and aborts the sync.
				JSONObject images = res.getJSONObject("cover_art");

				// A missing duration becomes 0, and a missing download_url or extension becomes an
				// empty string. Inserts use the same defaults, so an unchanged resource compares
				// equal.
				int new_r_duration = res.optInt("duration");
				int new_r_start_date = res.getInt("start_date");
				int new_r_end_date = res.getInt("end_date");
				String new_r_type = res.getString("type");
				String new_r_title = res.getString("title");
				String new_r_description = res.getString("description");
				String new_r_share_url = res.getString("share_url");
				String new_r_coverOriginal = images.getString("original");
				String new_r_coverThumbnail = images.getString("thumbnail");
				String new_r_coverSmall = images.getString("small");
				String new_r_downloadURL = res.optString("download_url", "");
				String new_r_extension = res.optString("extension", "");

				// If any one of the twelve columns differs, the row is rewritten in full.
				if (!(c.getInt(4) == new_r_duration 
						&& c.getInt(5) == new_r_start_date
						&& c.getInt(6) == new_r_end_date
						&& c.getString(1).equals(new_r_type)
						&& c.getString(2).equals(new_r_title)
						&& c.getString(3).equals(new_r_description)
						&& c.getString(7).equals(new_r_share_url)
						&& c.getString(8).equals(new_r_coverOriginal)
						&& c.getString(9).equals(new_r_coverThumbnail)
						&& c.getString(10).equals(new_r_coverSmall)
						&& c.getString(11).equals(new_r_downloadURL)
						&& c.getString(12).equals(new_r_extension) ) ) {

					Uri r_resource = IVDBContract.Resource.CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
					Log.e(TAG, "Scheduling update: " + r_resource);

					changeList.add(ContentProviderOperation.newUpdate(r_resource)
							.withValue("type", new_r_type)
							.withValue("title", new_r_title)
							.withValue("description", new_r_description)
							.withValue("duration", new_r_duration)
							.withValue("start_date", new_r_start_date)
							.withValue("end_date", new_r_end_date)
							.withValue("share_url", new_r_share_url)
							.withValue("cover_original", new_r_coverOriginal)
							.withValue("cover_thumbnail", new_r_coverThumbnail)
							.withValue("cover_small", new_r_coverSmall)
							.withValue("download_url", new_r_downloadURL)
							.withValue("extension", new_r_extension)
							.build());
				}
			}
		}
		c.close();

		// Only resources with no link row at all are inserted. The Resource row's _id is the
		// server resource_id, which is what later passes match on.
		for (Integer e : insertList) {
			Log.d(TAG, "Scheduling insert: resource_id=" + e);
			JSONObject res = resourceMap.get(e);
			JSONObject images = res.getJSONObject("cover_art");

			changeList.add(ContentProviderOperation.newInsert(IVDBContract.Resource.CONTENT_URI)
					.withValue("_id", e)
					.withValue("product_id", productId)
					.withValue("type", res.getString("type"))
					.withValue("title", res.getString("title"))
					.withValue("description", res.getString("description"))
					.withValue("duration", res.optInt("duration"))
					.withValue("start_date", res.getInt("start_date"))
					.withValue("end_date", res.getInt("end_date"))
					.withValue("share_url", res.getString("share_url"))
					.withValue("cover_original", images.getString("original") )
					.withValue("cover_thumbnail", images.getString("thumbnail") )
					.withValue("cover_small", images.getString("small") )
					.withValue("download_url", res.optString("download_url", "") )
					.withValue("extension", res.optString("extension", "") )
					.build());
		}
		// Each leftover entry becomes a link for this product, with the array index as its
		// sort_order.
		for (Map.Entry<Integer, Integer> e : lookupList.entrySet()) {

			changeList.add(ContentProviderOperation.newInsert(IVDBContract.ProductResource.CONTENT_URI)
					.withValue("product_id", productId)
					.withValue("resource_id", e.getKey())
					.withValue("sort_order", e.getValue())
					.build());
		}
		// Deletes are queued last. The batch runs in list order: sort updates, resource updates,
		// resource inserts, link inserts, then deletes.
		for (Deletable d : deletableList) {
			Uri r_resource = IVDBContract.Resource.CONTENT_URI.buildUpon().appendPath(Integer.toString(d.resourceId)).build();
			Uri lookup_resource = IVDBContract.ProductResource.CONTENT_URI.buildUpon().appendPath(Integer.toString(d.id)).build();

			Log.d(TAG, "Scheduling delete: " + r_resource);
			Log.d(TAG, "Scheduling delete: " + lookup_resource);

			changeList.add(ContentProviderOperation.newDelete(r_resource).build());
			changeList.add(ContentProviderOperation.newDelete(lookup_resource).build());
		}
		if(changeList.size() > 0) {
			mContentResolver.applyBatch("com.smartbasketball.video", changeList);

			// Observers registered on the product URI are the ones notified after a resource sync.
			mContentResolver.notifyChange(
					IVDBContract.Product.CONTENT_URI,
					null,
					false);
		}

	}

	/**
	 *	Sync the resources of a category with the database
	 *	@param resources The resources to sync
	 *	@param catId The category the resources belong to
	 */
	public void syncCategoryResource(JSONArray resources, int catId) 
			throws JSONException, RemoteException, OperationApplicationException 
	{

		Uri itemUri = IVDBContract.Item.CONTENT_URI;
		Uri resourceUri = IVDBContract.Resource.CONTENT_URI;
		// Item rows carry a category, a type and the referenced id. Only resource-type rows are
		// read below.
		String[] prProjection = new String[] {
				"item._id",					// 0
				"item.category_id",			// 1
				"item.item_id",				// 2
		};

		String[] rProjection = new String[] {
				"_id",					// 0
				"type",					// 1
				"title",				// 2
				"description",			// 3
				"duration",				// 4
				"start_date",			// 5
				"end_date",				// 6
				"share_url",			// 7
				"cover_original",		// 8
				"cover_thumbnail",		// 9
				"cover_small",			// 10
				"download_url",			// 11
				"extension"				// 12
		};

		// Incoming resources keyed by resource_id.
		HashMap<Integer, JSONObject> resourceMap = new HashMap<Integer, JSONObject>();
		// Starts with every incoming id. An id is removed when any resource item row in any
		// category refers to it, and what remains is inserted into the Resource table.
		ArrayList<Integer> insertList = new ArrayList<Integer>();

		// Holds the item row id and its resource id, so that both rows are deleted together.
		class Deletable {

			int id;
			int resourceId;

			Deletable(int id, int resourceId) {
				this.id = id;
				this.resourceId = resourceId;
			}
		}

		ArrayList<Deletable> deletableList = new ArrayList<Deletable>();
		// Resources already referenced by an item row somewhere, which need a field comparison
		// against the Resource table.
		HashMap<Integer, JSONObject> updateMap = new HashMap<Integer, JSONObject>();

		for (int i=0; i < resources.length(); i++) {
			JSONObject resource = resources.getJSONObject(i);
			resourceMap.put(resource.getInt("resource_id"), resource);
			insertList.add(resource.getInt("resource_id"));
			if (resource.has("media")) {
				// Media for each resource is synced and committed before this method's own batch
				// runs.
				syncMedia(resource.getJSONArray("media"), resource.getInt("resource_id"));
			}
		}

		ArrayList<ContentProviderOperation> changeList = new ArrayList<ContentProviderOperation>();
		// Resource-type items of every category are read, so a resource still filed elsewhere is
		// kept. Product items are handled by syncCategoryProduct.
		Cursor c = mContentResolver.query(itemUri, prProjection, "item_type='resource'", null, null);

		while (c.moveToNext()) {

			int _id = c.getInt(0);
			int category_id = c.getInt(1);
			// Boxed so that insertList.remove removes this value rather than treating it as a list
			// index.
			Integer resource_id = c.getInt(2);

			JSONObject res = resourceMap.get(resource_id);

			if(res == null) {
				//Matched category, schedule a delete for later
				if(catId == category_id) {
					// Only item rows of this category whose resource is no longer listed become
					// delete candidates.
					deletableList.add(new Deletable(_id, resource_id));
				}
			} else {
				// Ordering is not handled here. When this runs from syncItem, item sort_order is
				// maintained by syncItem itself.
				insertList.remove(resource_id);
				if(updateMap.get(resource_id) == null) {
					updateMap.put(resource_id, resourceMap.get(resource_id));
				}
			}
		}

		//Make sure not to delete existing matched resources
		c.moveToPosition(-1);
		// Second pass over the same rows, those of other categories among them.
		while (c.moveToNext()) {
			int pr_category_id = c.getInt(1);
			int pr_resource_id = c.getInt(2);

			// Drops a candidate whose resource is still filed under another category. This cancels
			// both its Resource delete and its item-row delete.
			for(int i=0; i<deletableList.size(); i++) {
				Deletable d = deletableList.get(i);
				if(d.resourceId == pr_resource_id  && pr_category_id != catId) {
					deletableList.remove(i);
				}
			}
		}

		c.close();
		// All Resource rows are read, and only those in updateMap are compared.
		c = mContentResolver.query(resourceUri, rProjection, null, null, null);
		while (c.moveToNext()) {
			int id = c.getInt(0);
			JSONObject res = updateMap.get(id);
			if(res != null) {

				// cover_art is mandatory here, just as in syncResources.
				JSONObject images = res.getJSONObject("cover_art");

				int new_r_duration = res.optInt("duration");
				int new_r_start_date = res.getInt("start_date");
				int new_r_end_date = res.getInt("end_date");
				String new_r_type = res.getString("type");
				String new_r_title = res.getString("title");
				String new_r_description = res.getString("description");
				String new_r_share_url = res.getString("share_url");
				String new_r_coverOriginal = images.getString("original");
				String new_r_coverThumbnail = images.getString("thumbnail");
				String new_r_coverSmall = images.getString("small");
				String new_r_downloadURL = res.optString("download_url", "");
				String new_r_extension = res.optString("extension", "");

				// These comparison and default rules are the same as in syncResources, so both
				// paths leave identical values for the same JSON.
				if (!(c.getInt(4) == new_r_duration 
						&& c.getInt(5) == new_r_start_date
						&& c.getInt(6) == new_r_end_date
						&& c.getString(1).equals(new_r_type)
						&& c.getString(2).equals(new_r_title)
						&& c.getString(3).equals(new_r_description)
						&& c.getString(7).equals(new_r_share_url)
						&& c.getString(8).equals(new_r_coverOriginal)
						&& c.getString(9).equals(new_r_coverThumbnail)
						&& c.getString(10).equals(new_r_coverSmall)
						&& c.getString(11).equals(new_r_downloadURL)
						&& c.getString(12).equals(new_r_extension) ) ) {

					Uri r_resource = IVDBContract.Resource.CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
					Log.e(TAG, "Scheduling update: " + r_resource);

					changeList.add(ContentProviderOperation.newUpdate(r_resource)
							.withValue("type", new_r_type)
							.withValue("title", new_r_title)
							.withValue("description", new_r_description)
							.withValue("duration", new_r_duration)
							.withValue("start_date", new_r_start_date)
							.withValue("end_date", new_r_end_date)
							.withValue("share_url", new_r_share_url)
							.withValue("cover_original", new_r_coverOriginal)
							.withValue("cover_thumbnail", new_r_coverThumbnail)
							.withValue("cover_small", new_r_coverSmall)
							.withValue("download_url", new_r_downloadURL)
							.withValue("extension", new_r_extension)
							.build());
				}
			}
		}
		c.close();

		for (Integer e : insertList) {
			Log.d(TAG, "Scheduling insert: resource_id=" + e);
			JSONObject res = resourceMap.get(e);
			JSONObject images = res.getJSONObject("cover_art");

			// Unlike syncResources, no product_id is written, because a category resource has no
			// owning product.
			changeList.add(ContentProviderOperation.newInsert(IVDBContract.Resource.CONTENT_URI)
					.withValue("_id", e)
					.withValue("type", res.getString("type"))
					.withValue("title", res.getString("title"))
					.withValue("description", res.getString("description"))
					.withValue("duration", res.optInt("duration"))
					.withValue("start_date", res.getInt("start_date"))
					.withValue("end_date", res.getInt("end_date"))
					.withValue("share_url", res.getString("share_url"))
					.withValue("cover_original", images.getString("original") )
					.withValue("cover_thumbnail", images.getString("thumbnail") )
					.withValue("cover_small", images.getString("small") )
					.withValue("download_url", res.optString("download_url", "") )
					.withValue("extension", res.optString("extension", "") )
					.build());
		}
		// Each candidate deletes the Resource row addressed by resource id and the item row
		// addressed by the item's own _id.
		for (Deletable d : deletableList) {
			Uri r_resource = IVDBContract.Resource.CONTENT_URI.buildUpon().appendPath(Integer.toString(d.resourceId)).build();
			Uri lookup_resource = IVDBContract.Item.CONTENT_URI.buildUpon().appendPath(Integer.toString(d.id)).build();

			Log.d(TAG, "Scheduling delete: " + r_resource);
			Log.d(TAG, "Scheduling delete: " + lookup_resource);

			changeList.add(ContentProviderOperation.newDelete(r_resource).build());
			changeList.add(ContentProviderOperation.newDelete(lookup_resource).build());
		}
		if(changeList.size() > 0) {
			mContentResolver.applyBatch("com.smartbasketball.video", changeList);

			// The Resource URI is notified, since resources are what this batch changed.
			mContentResolver.notifyChange(
					IVDBContract.Resource.CONTENT_URI,
					null,
					false);
		}

	}
	
	/**
	 *	Sync the products of a category with the database
	 *	@param products The products to sync
	 *	@param catId The category the products belong to
	 */
	public void syncCategoryProduct(JSONArray products, int catId)
			throws JSONException, RemoteException, OperationApplicationException 
	{

		Uri itemUri = IVDBContract.Item.CONTENT_URI;
		Uri productUri = IVDBContract.Product.CONTENT_URI;
		// Item rows whose item_id holds a product id when the type is product.
		String[] prProjection = new String[] {
				"item._id",					// 0
				"item.category_id",			// 1
				"item.item_id",				// 2
		};

		// This uses the same positional column layout as syncProducts, and the comparison below
		// depends on these indices.
		String[] pProjection = new String[] {
				"_id",					// 0
				"account_id",			// 1
				"company",				// 2
				"disable_streaming",		// 3
				"disable_downloads",		// 4
				"title",					// 5
				"description",			// 6
				"created_at",			// 7
				"date_purchased",		// 8
				"start_date",			// 9
				"end_date",				// 10
				"share_url",				// 11
				"cover_original",		// 12
				"cover_thumbnail",		// 13
				"cover_small",			// 14
				"banner_original",		// 15
				"banner_thumbnail",		// 16
				"banner_small",			// 17
				"sort_order",			// 18
		};

		// Incoming products keyed by product_id.
		HashMap<Integer, JSONObject> productMap = new HashMap<Integer, JSONObject>();
		// Starts with all incoming ids. Ids referenced by any product item row are removed, and
		// the rest get new Product rows.
		ArrayList<Integer> insertList = new ArrayList<Integer>();

		// Holds the item row id and its product id, so that both the item row and the Product row
		// are deleted.
		class Deletable {

			int id;
			int productId;

			Deletable(int id, int productId) {
				this.id = id;
				this.productId = productId;
			}
		}

		ArrayList<Deletable> deletableList = new ArrayList<Deletable>();
		HashMap<Integer, JSONObject> updateMap = new HashMap<Integer, JSONObject>();

		for (int i=0; i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			// The index is taken within the products-only array. When called from syncItem, this
			// overwrites the position that syncItem stored, but only after syncItem has already
			// read it for its own item rows. For example, items [resource at 0, product at 1] give
			// the item row sort 1 and the Product row sort 0.
			product.put("sort_order", i);
			productMap.put(product.getInt("product_id"), product);
			insertList.add(product.getInt("product_id"));
		}

		ArrayList<ContentProviderOperation> changeList = new ArrayList<ContentProviderOperation>();
		// Product-type items of every category are read, so a product still filed elsewhere is
		// kept. The item_id column holds the product id.
		Cursor c = mContentResolver.query(itemUri, prProjection, "item_type='product'", null, null);

		while (c.moveToNext()) {

			int _id = c.getInt(0);
			int category_id = c.getInt(1);
			// Boxed so that insertList.remove removes this value and not an index.
			Integer product_id = c.getInt(2);

			JSONObject prod = productMap.get(product_id);

			if(prod == null) {
				//Matched category, schedule a delete for later
				if(catId == category_id) {
					// An item row of this category whose product is no longer listed becomes a
					// delete candidate.
					deletableList.add(new Deletable(_id, product_id));
				}
			} else {
				// The product already has an item row somewhere, so its Product row is expected to
				// exist and is only compared.
				insertList.remove(product_id);
				if(updateMap.get(product_id) == null) {
					updateMap.put(product_id, productMap.get(product_id));
				}
			}
		}

		//Make sure not to delete existing matched products
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			int pr_category_id = c.getInt(1);
			int pr_product_id = c.getInt(2);

			// Drops a candidate whose product is still filed under another category, which keeps
			// both the shared Product row and this category's item row.
			for(int i=0; i<deletableList.size(); i++) {
				Deletable d = deletableList.get(i);
				if(d.productId == pr_product_id  && pr_category_id != catId) {
					deletableList.remove(i);
				}
			}
		}
		c.close();

		// Every Product row is read, with no account filter, and only those in updateMap are
		// compared.
		c = mContentResolver.query(productUri, pProjection, null, null, null);
		while (c.moveToNext()) {
			int id = c.getInt(0);
			JSONObject entry = updateMap.get(id);
			if(entry != null) {

				String banner_original = null;
				String banner_thumbnail = null;
				String banner_small = null;
				String cover_original = null;
				String cover_thumbnail = null;
				String cover_small = null;

				// As in syncProducts, images are optional, but each present image block needs all
				// three sizes.
				if (entry.has("images") ) {

					JSONObject images = entry.getJSONObject("images");

					if (images.has("banner_image") ) {
						JSONObject banner = images.getJSONObject("banner_image");
						banner_original = banner.getString("original");
						banner_thumbnail = banner.getString("thumbnail");
						banner_small = banner.getString("small");
					}
					if (images.has("cover_art")) {
						JSONObject cover = images.getJSONObject("cover_art");
						cover_original = cover.getString("original");
						cover_thumbnail = cover.getString("thumbnail");
						cover_small = cover.getString("small");

					}
				}

				int new_account_id = entry.getInt("account_id");
				int new_created_at = entry.getInt("created_at");
				int new_date_purchased = entry.getInt("date_purchased");
				int new_start_date = entry.getInt("start_date");
				int new_end_date = entry.getInt("end_date");
				String new_company = entry.getString("company");
				String new_title = entry.getString("title");
				String new_description = entry.getString("description");
				String new_share_url = entry.getString("share_url");
				boolean new_disable_streaming = entry.getBoolean("disable_streaming");
				boolean new_disable_downloads = entry.getBoolean("disable_downloads");
				int new_sort_order = entry.getInt("sort_order");

				// The same null-aware comparison as syncProducts, but here account_id is taken
				// from the JSON, both for the comparison and for the update.
				if (c.getInt(1) != new_account_id 
						|| c.getInt(7) != new_created_at
						|| c.getInt(8) != new_date_purchased
						|| c.getInt(9) != new_start_date
						|| c.getInt(10) != new_end_date
						|| (c.getInt(3) > 0 != new_disable_streaming)
						|| (c.getInt(4) > 0 != new_disable_downloads)
						|| ! c.getString(2).equals(new_company)
						|| ! c.getString(5).equals(new_title)
						|| ! c.getString(6).equals(new_description)
						|| ! c.getString(11).equals(new_share_url)
						|| ( c.getString(12) == null && cover_original != null ) || ( c.getString(12) != null && !c.getString(12).equals(cover_original))
						|| ( c.getString(13) == null && cover_thumbnail != null ) || ( c.getString(13) != null && !c.getString(13).equals(cover_thumbnail))
						|| ( c.getString(14) == null && cover_small != null ) || ( c.getString(14) != null && !c.getString(14).equals(cover_small))
						|| ( c.getString(15) == null && banner_original != null ) || ( c.getString(15) != null && !c.getString(15).equals(banner_original))
						|| ( c.getString(16) == null && banner_thumbnail != null ) || ( c.getString(16) != null && !c.getString(16).equals(banner_thumbnail))
						|| ( c.getString(17) == null && banner_small != null ) || ( c.getString(17) != null && !c.getString(17).equals(banner_small))
						|| c.getInt(18) != new_sort_order ) {

					Uri productUpdateUri = IVDBContract.Product.CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
					Log.d(TAG, "Scheduling update: " + productUpdateUri);

					changeList.add(ContentProviderOperation.newUpdate(productUpdateUri)
							.withValue("account_id", new_account_id)
							.withValue("company", new_company)
							.withValue("disable_streaming", new_disable_streaming)
							.withValue("disable_downloads", new_disable_downloads)
							.withValue("title", new_title)
							.withValue("description", new_description)
							.withValue("created_at", new_created_at)
							.withValue("date_purchased", new_date_purchased)
							.withValue("start_date", new_start_date)
							.withValue("end_date", new_end_date)
							.withValue("share_url", new_share_url)
							.withValue("cover_original", cover_original)
							.withValue("cover_thumbnail", cover_thumbnail)
							.withValue("cover_small", cover_small)
							.withValue("banner_original", banner_original)
							.withValue("banner_thumbnail", banner_thumbnail)
							.withValue("banner_small", banner_small)
							.withValue("sort_order", new_sort_order)
							.build());
				}

			}
		}
		c.close();

		// Inserts follow insertList, so they are issued in array order.
		for (Integer e : insertList) {

			JSONObject entry = productMap.get(e);
			
			Log.d(TAG, "Scheduling insert: product_id=" + entry.getInt("product_id"));

			String banner_original = null;
			String banner_thumbnail = null;
			String banner_small = null;
			String cover_original = null;
			String cover_thumbnail = null;
			String cover_small = null;
			if ( entry.has("images") ) {

				JSONObject images = entry.getJSONObject("images");

				if ( images.has("banner_image") ) {
					JSONObject banner = images.getJSONObject("banner_image");
					banner_original = banner.getString("original");
					banner_thumbnail = banner.getString("thumbnail");
					banner_small = banner.getString("small");
				}
				if (images.has("cover_art")) {
					JSONObject cover = images.getJSONObject("cover_art");
					cover_original = cover.getString("original");
					cover_thumbnail = cover.getString("thumbnail");
					cover_small = cover.getString("small");
				}
			}

			// _id is the server product_id, so the next item or product sync matches this row.
			changeList.add(ContentProviderOperation.newInsert(IVDBContract.Product.CONTENT_URI)
					.withValue("_id", entry.getInt("product_id"))
					.withValue("account_id", entry.getInt("account_id"))
					.withValue("company", entry.getString("company"))
					.withValue("disable_streaming", entry.getBoolean("disable_streaming"))
					.withValue("disable_downloads", entry.getBoolean("disable_downloads"))
					.withValue("title", entry.getString("title"))
					.withValue("description", entry.getString("description"))
					.withValue("created_at", entry.getInt("created_at"))
					.withValue("date_purchased", entry.getInt("date_purchased"))
					.withValue("start_date", entry.getInt("start_date"))
					.withValue("end_date", entry.getInt("end_date"))
					.withValue("share_url", entry.getString("share_url"))
					.withValue("cover_original", cover_original)
					.withValue("cover_thumbnail", cover_thumbnail)
					.withValue("cover_small", cover_small)
					.withValue("banner_original", banner_original)
					.withValue("banner_thumbnail", banner_thumbnail)
					.withValue("banner_small", banner_small)
					.withValue("sort_order", entry.getInt("sort_order"))
					.build()
					);
		}

		for (Deletable d : deletableList) {

            // The Product row is addressed by product id and the item row by its own _id.
            Uri productDeleteUri = IVDBContract.Product.CONTENT_URI
									.buildUpon().appendPath(Integer.toString(d.productId)).build();
			Uri itemDeleteUri = IVDBContract.Item.CONTENT_URI.buildUpon().appendPath(Integer.toString(d.id)).build();

			Log.d(TAG, "Scheduling delete: " + productDeleteUri);
			Log.d(TAG, "Scheduling delete: " + itemDeleteUri);

			changeList.add(ContentProviderOperation.newDelete(productDeleteUri).build());
			changeList.add(ContentProviderOperation.newDelete(itemDeleteUri).build());
		}

		if(changeList.size() > 0) {
			mContentResolver.applyBatch("com.smartbasketball.video", changeList);

			// Observers of the Resource URI are notified, even though this batch changes products
			// and items.
			mContentResolver.notifyChange(
					IVDBContract.Resource.CONTENT_URI,
					null,
					false);
		}
	}

	/**
	 *	Sync the media of a resource with the database
	 *	@param media The media to sync
	 *	@param resourceId The resource the media belong to
	 */
	public void syncMedia(JSONArray media, int resourceId) 
			throws JSONException, RemoteException, OperationApplicationException 
	{

		// Media rows are matched by url within one resource. Resolution, format and size of a
		// matched row are never compared or updated.
		Uri uri = IVDBContract.Media.CONTENT_URI;
		String[] projection = new String[] {
				"_id",			// 0
				"url"			// 1
		};
		// Restricts the existing rows to this resource's media.
		String[] where_select = new String[] { Integer.toString(resourceId) };

		// Keyed by url. A url listed twice keeps only its last entry, so only one row is inserted
		// for it.
		HashMap<String, JSONObject> entryMap = new HashMap<String, JSONObject>();

		for (int i=0; i < media.length(); i++) {
			JSONObject entry = media.getJSONObject(i);
			entryMap.put(entry.getString("url"), entry);
		}

		ArrayList<ContentProviderOperation> changeList = new ArrayList<ContentProviderOperation>();
		Cursor c = mContentResolver.query(uri, projection, "resource_id=?", where_select, null);
		while (c.moveToNext()) {

			int _id = c.getInt(0); 
			String url = c.getString(1); 

			// If two stored rows share a url, the first one consumes the map entry and the second
			// finds nothing, so it is deleted.
			JSONObject entry = entryMap.get(url);

			if (entry != null) {

				entryMap.remove(url);

			} else {

				// A stored url no longer listed is deleted by row _id. An empty media array
				// removes all of this resource's media.
				Uri mediaUri = IVDBContract.Media.CONTENT_URI.buildUpon().appendPath(Integer.toString(_id)).build();
				Log.d(TAG, "Scheduling delete: " + mediaUri);

				changeList.add(ContentProviderOperation.newDelete(mediaUri).build());
			}
		}
		c.close();

		// Leftover urls are new and are inserted with all their columns. size is read as a string.
		for (JSONObject e : entryMap.values()) {
			Log.d(TAG, "Scheduling insert: media=" + e.getString("url"));

			changeList.add(ContentProviderOperation.newInsert(IVDBContract.Media.CONTENT_URI)
					.withValue("resource_id", resourceId)
					.withValue("url", e.getString("url"))
					.withValue("resolution", e.getString("resolution"))
					.withValue("format", e.getString("format"))
					.withValue("size", e.getString("size"))
					.build()
					);
		}

		// This batch is committed on its own, independently of any caller's batch.
		if(changeList.size()>0) {
			mContentResolver.applyBatch("com.smartbasketball.video", changeList);

			mContentResolver.notifyChange(
					IVDBContract.Media.CONTENT_URI,
					null,
					false);
		}
	}
	
	/**
	 * Logs the event for the currently active account. getActiveAccount must return an account,
	 * because its fields are read without a check.
	 */
	public Uri logEventWithType(EventType eventType) {
		IVAccounts.IVAccount account = IVAccounts.getInstance(mContext).getActiveAccount();
		return logEventWithType(eventType, account);
	}
	
	/**
	 * Starts from an empty ContentValues, so the event row holds only the fields set by the
	 * three-argument form.
	 */
	public Uri logEventWithType(EventType eventType, IVAccounts.IVAccount account) {
    	ContentValues values = new ContentValues();
		return logEventWithType(eventType, account, values);
	}
	
	/**
	 * Fills the caller's values with type, account, user, offline flag and timestamp, overwriting
	 * any keys of those names. It returns the Uri of the inserted event row, which updateEvent can
	 * use later.
	 */
	public Uri logEventWithType(EventType eventType, IVAccounts.IVAccount account, ContentValues values) {
		String eventTypeString = null;
		
		// Every current constant has its own case. Only a constant added without a case would
		// reach default, and that would store a null type.
		switch (eventType) {
		case EventTypeLogin:
			eventTypeString = "login";
			break;
		case EventTypeViewSegment:
			eventTypeString = "view_segment";
			break;
		case EventTypeDownloadStart:
			eventTypeString = "download_start";
			break;
		case EventTypeDownloadComplete:
			eventTypeString = "download_complete";
			break;
		case EventTypeFavorite:
			eventTypeString = "favorite";
			break;
		case EventTypeUnfavorite:
			eventTypeString = "unfavorite";
			break;
		default:
			break;
		}
		
		values.put("type", eventTypeString);
		values.put("account_id", account.accountId);
		// Stored as a string: "true" when no network is available at logging time, "false"
		// otherwise.
		values.put("offline", IVHttpClient.getInstance(mContext).isNetworkAvailable() ? "false" : "true");
		values.put("user_id", account.userId);
		// Whole seconds since the epoch, as a string. For example, 12,345 ms is stored as "12".
		values.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));
		return mContext.getContentResolver().insert(IVDBContract.Event.CONTENT_URI, values);
	}
	
	/**
	 * Changes columns of a single event row, such as the row whose Uri logEventWithType returned.
	 * The null selection means the Uri alone picks the row.
	 */
	public void updateEvent(Uri eventUri, ContentValues values) {
		mContext.getContentResolver().update(eventUri, values, null, null);
	}
	
	/**
	 * Sends every pending event in one request. Rows are deleted only in the success callback, so
	 * events that fail to send stay stored and go out on the next call.
	 */
	public void syncEvents() {
		String event_columns[] = { 
				"_id",
				"account_id",
				"user_id",
				"product_id",
				"resource_id",
				"type",
				"offline",
				"timestamp",
				"media_length",
				"media_type",
				"segment_start",
				"segment_end",
				"format"
		};
		
		JSONArray events = new JSONArray();
		// There is no selection, so events of every account and user are sent together.
		Cursor cursor = mContext.getContentResolver().query(IVDBContract.Event.CONTENT_URI, 
				event_columns, null, null, null);
		// The JSON keys are exactly the projected column names.
		String[] names = cursor.getColumnNames();
		final ArrayList<Integer> eventIDsToDelete = new ArrayList<Integer>();
		while(cursor.moveToNext()) {
			JSONObject event = new JSONObject();
			for (String name : names) {
				String value = null;
				int index = cursor.getColumnIndex(name);
				// Each value is read as a string, so numeric columns are sent as text in the JSON.
				value = cursor.getString(index);
				// Null columns are left out, so an event without, for example, segment_start has
				// no such key.
				if(value != null) {
                    try {
                        event.put(name, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
			}
			// The ids are collected first because _id is removed from the JSON before it is sent.
			eventIDsToDelete.add(cursor.getInt(cursor.getColumnIndex("_id")));
			event.remove("_id");
			events.put(event);
		}
		cursor.close();
		
		// Without events, no request is made.
		if(events.length() > 0) {
			// The listener holds only the ids read above, so events inserted after the query
			// survive the delete and are sent next time.
			IVHttpClient.getInstance(mContext).sendEvents(events, new IVHttpClient.NetworkRequestListener() {
				
				@Override
				public void onSuccess(JSONObject data) throws JSONException {
					
					// Each row is deleted by appending its id to the event URI.
					for (Integer id : eventIDsToDelete) {
						Uri eventUri = ContentUris.withAppendedId(IVDBContract.Event.CONTENT_URI, id);
						mContext.getContentResolver().delete(eventUri, null, null);
					}
					
				}
			});
		}
	}

	/**
	 * Sync Category with the database
	 * @param categories The categories to sync
	 * @param catParentId The parent id of the categories
	 * @param mCatLevel The level of the categories
	 * @param accountId The account the categories belong to
	 */
	public void syncCategory(JSONArray categories,int catParentId,int mCatLevel,int accountId) 
			throws JSONException, RemoteException, OperationApplicationException 
	{

		// Category rows are matched by _id, which is the server id of the category.
		Uri uri = IVDBContract.Category.CONTENT_URI;
		String[] projection = new String[] {
				"_id",					// 0
				"category_parent_id",			// 1
				"name",				// 2
				"path",				// 3
				"cover_original",	// 4
				"cover_thumbnail",	// 5
				"cover_small",		// 6
				"account_id",			// 7
				"category_level",		// 8
				"sort_order"			// 9
		};

		// The two arguments bind to the two placeholders in order: first the parent, then the
		// account.
		String[] where_select = new String[] {
                Integer.toString(catParentId) ,
                Integer.toString(accountId)
        };

		// Incoming ids in array order. The ones still here after the cursor pass are inserted in
		// that order.
		ArrayList<Integer> insertList = new ArrayList<Integer>();
		// Incoming categories keyed by their id field.
		HashMap<Integer, JSONObject> entryCategoryMap = new HashMap<Integer, JSONObject>();
		
		for (int i=0; i < categories.length(); i++) {
			JSONObject entry = categories.getJSONObject(i);
			// The array index becomes sort_order, so moving a category within the array changes
			// its stored order.
			entry.put("sort_order", i);
			entryCategoryMap.put(entry.getInt("id"), entry);
			insertList.add(entry.getInt("id"));
		}

		ArrayList<ContentProviderOperation> changeList = new ArrayList<ContentProviderOperation>();
		// Only direct children of catParentId for this account are considered. Deeper levels are
		// handled by other calls with their own parent id.
		Cursor c = mContentResolver.query(uri, projection,
                "category_parent_id=? AND account_id=?", where_select, null);

		while (c.moveToNext()) {

			// Boxed so that insertList.remove removes this id by value rather than by position.
			Integer _id = c.getInt(0);
			JSONObject catData = entryCategoryMap.get(_id);
			if (catData != null) {
				
				insertList.remove(_id);
				// The entry is dropped from the map as well, but the insert loop looks up entries
				// only through insertList.
				entryCategoryMap.remove(_id);

				String cover_original = null;
				String cover_thumbnail = null;
				String cover_small = null;
				// The single image block is optional. If it is present, all three sizes are
				// required.
				if(catData.has("image")) {
					JSONObject image = catData.getJSONObject("image");
					cover_original = image.getString("original");
					cover_thumbnail = image.getString("thumbnail");
					cover_small = image.getString("small");
				}

				int new_category_id = catData.getInt("id");
				String new_path = catData.getString("path");
				String new_name = catData.getString("name");
				// account_id and category_level are written on update but are not compared, so a
				// change in level alone does not schedule an update.
				int new_sort_order = catData.getInt("sort_order");

				// A change in position alone also schedules an update.
				if (c.getInt(0) != new_category_id 
						|| c.getInt(1) != catParentId
						|| c.getInt(9) != new_sort_order
						|| ! c.getString(2).equals(new_name)
						|| ! c.getString(3).equals(new_path)
						|| ( c.getString(4) == null && cover_original != null ) 
								|| ( c.getString(4) != null && !c.getString(4).equals(cover_original))
						|| ( c.getString(5) == null && cover_thumbnail != null ) 
								|| ( c.getString(5) != null && !c.getString(5).equals(cover_thumbnail))
						|| ( c.getString(6) == null && cover_small != null ) 
								|| ( c.getString(6) != null && !c.getString(6).equals(cover_small)) ) {

					// The update addresses the row by its current _id and writes _id again with
					// the same value.
					Uri catUri = IVDBContract.Category.CONTENT_URI.buildUpon().appendPath(Integer.toString(_id)).build();
					Log.d(TAG, "Scheduling update: " + catUri);

					changeList.add(ContentProviderOperation.newUpdate(catUri)
							.withValue("_id", new_category_id)
							.withValue("category_parent_id", catParentId)
							.withValue("name", new_name)
							.withValue("path", new_path)
							.withValue("cover_original", cover_original)
							.withValue("cover_thumbnail", cover_thumbnail)
							.withValue("cover_small", cover_small)
                            .withValue("account_id", accountId)
							.withValue("category_level", mCatLevel)
							.withValue("sort_order", new_sort_order)
							.build());		
				}

			} else {

				// A child of this parent and account that is no longer listed is deleted. Its own
				// children are not touched by this call.
				Uri catUri = IVDBContract.Category.CONTENT_URI.buildUpon().appendPath(Integer.toString(_id)).build();
				Log.d(TAG, "Scheduling delete: " + catUri);

				changeList.add(ContentProviderOperation.newDelete(catUri).build());
			}
		}
		c.close();

		for (Integer _id : insertList) {
			JSONObject catData = entryCategoryMap.get(_id);
			
			Log.d(TAG, "Scheduling insert Category: category_id=" + catData.getInt("id")+" catParentId :"+catParentId+" Level :"+mCatLevel);

			String cover_original = null;
			String cover_thumbnail = null;
			String cover_small = null;
			if(catData.has("image")) {
				JSONObject image = catData.getJSONObject("image");
				cover_original = image.getString("original");
				cover_thumbnail = image.getString("thumbnail");
				cover_small = image.getString("small");
			}

			// Each new row records the parent, level and account passed in, together with its
			// array position.
			changeList.add(ContentProviderOperation.newInsert(IVDBContract.Category.CONTENT_URI)
					.withValue("_id", catData.getInt("id"))
					.withValue("category_parent_id", catParentId)
					.withValue("name", catData.getString("name"))
					.withValue("path", catData.getString("path"))
					.withValue("cover_original", cover_original)
					.withValue("cover_thumbnail", cover_thumbnail)
					.withValue("cover_small", cover_small)
					.withValue("account_id", accountId)
					.withValue("category_level", mCatLevel)
					.withValue("sort_order", catData.getInt("sort_order"))
					.build()
					);
		}

		// The Category URI is notified only when the batch changed something.
		if(changeList.size()>0) {
			mContentResolver.applyBatch("com.smartbasketball.video", changeList);
			mContentResolver.notifyChange(
					IVDBContract.Category.CONTENT_URI,
					null,
					false);
		}
	}

	/**
	 * Sync item to the DB
	 * @param items to sync in the DB
	 */
	public void syncItem(JSONArray items,int catId)
			throws JSONException, RemoteException,OperationApplicationException 
	{


		// Item rows link a category to a product or a resource through item_type and item_id.
		Uri uri = IVDBContract.Item.CONTENT_URI;
        String[] projection = new String[] {
                "_id",					// 0
                "category_id",			// 1 
                "item_type",				// 2 
                "item_id",				// 3
                "sort_order"				// 4
        };

		// Only this category's items are compared, updated or deleted.
		String[] where_select = new String[] { Integer.toString(catId) };

		// Separate maps per type, because a product and a resource may share the same numeric id.
		HashMap<Integer, JSONObject> entryProductMap = new HashMap<Integer, JSONObject>();
		HashMap<Integer, JSONObject> entryResourceMap = new HashMap<Integer, JSONObject>();

		JSONArray jsonArrayProduct = new JSONArray();
		JSONArray jsonArrayResource = new JSONArray();

		// Items whose type is neither resource nor product are skipped. A stored row of such a
		// type finds no entry and is deleted below.
		for (int i=0; i < items.length(); i++) {
			JSONObject entryItem = items.getJSONObject(i);
			if(entryItem.getString("item_type").equals("resource")) {
				// The server's position field is used as sort_order, not the array index, unlike
				// the other sync methods.
				entryItem.put("sort_order", entryItem.getInt("position"));
				entryResourceMap.put(entryItem.getInt("resource_id"), entryItem);
				// The arrays hold the same JSON objects as the maps. syncCategoryProduct later
				// writes a new sort_order into these objects, but only after this method has read
				// it.
				jsonArrayResource.put(entryItem);
			}
			else if(entryItem.getString("item_type").equals("product")) {
				entryItem.put("sort_order", entryItem.getInt("position"));
				entryProductMap.put(entryItem.getInt("product_id"), entryItem);
				jsonArrayProduct.put(entryItem);
			}
		}


		ArrayList<ContentProviderOperation> changeList = new ArrayList<ContentProviderOperation>();
		// All rows of this category, of both types.
		Cursor c = mContentResolver.query(uri, projection, "category_id=?", where_select, null);
		while (c.moveToNext()) {

			int _id = c.getInt(0);
			JSONObject entry = null;
			int item_id = 0;
			// The stored type selects the map to search, so a product row never matches a resource
			// with the same id.
			if(c.getString(2).equals("resource")) {
				item_id = c.getInt(3);
				entry = entryResourceMap.get(item_id);
			}
			else if(c.getString(2).equals("product")) {
				item_id = c.getInt(3);
				entry = entryProductMap.get(item_id);
			}


			// If two stored rows match the same item, the first one consumes the map entry and the
			// second is deleted.
			if (entry != null) {

				// Removing the matched entry keeps this item out of the inserts below.
				if (entry.getString("item_type").equals("product")) {
					entryProductMap.remove(item_id);
					item_id = entry.getInt("product_id");
				}
				else if (entry.getString("item_type").equals("resource")) {
					entryResourceMap.remove(item_id);
					item_id = entry.getInt("resource_id");
				}

				String item_type = entry.getString("item_type");
				int new_item_sort_order = entry.getInt("sort_order");

				// The lookup already guarantees that the type and id agree, so a changed position
				// is what normally schedules this update.
				if (c.getInt(1) != catId 
						|| c.getInt(3) != item_id
						|| !c.getString(2).equals(item_type)
						|| c.getInt(4) != new_item_sort_order ) {

					Uri itemUpdateUri = IVDBContract.Item.CONTENT_URI.buildUpon().appendPath(Integer.toString(_id)).build();
					Log.d(TAG, "Scheduling update: " + itemUpdateUri);

					changeList.add(ContentProviderOperation.newUpdate(itemUpdateUri)
							.withValue("category_id", catId)
							.withValue("item_id", item_id)
							.withValue("item_type", item_type)
							.withValue("sort_order", new_item_sort_order)
							.build());		
				}

			} else {

				// An item row that is no longer listed is deleted by its own _id.
				Uri itemDeleteUri = IVDBContract.Item.CONTENT_URI.buildUpon().appendPath(Integer.toString(_id)).build();
				Log.d(TAG, "Scheduling delete: " + itemDeleteUri);

				changeList.add(ContentProviderOperation.newDelete(itemDeleteUri).build());
			}
		} 
		c.close();

		// Products left unmatched become new item rows, with item_id holding the product id.
		for (JSONObject e : entryProductMap.values()) {
			Log.d(TAG, "Scheduling insert: item=" + e.getInt("product_id"));

			changeList.add(ContentProviderOperation.newInsert(IVDBContract.Item.CONTENT_URI)
					.withValue("category_id", catId)
					.withValue("item_type", e.getString("item_type"))
					.withValue("item_id", e.getInt("product_id"))
					.withValue("sort_order", e.getInt("sort_order"))
					.build()
					);
		}
		
		// Resources left unmatched become new item rows, with item_id holding the resource id.
		for (JSONObject e : entryResourceMap.values()) {
			Log.d(TAG, "Scheduling insert: item=" + e.getInt("resource_id"));

			changeList.add(ContentProviderOperation.newInsert(IVDBContract.Item.CONTENT_URI)
					.withValue("category_id", catId)
					.withValue("item_type", e.getString("item_type"))
					.withValue("item_id", e.getInt("resource_id"))
					.withValue("sort_order", e.getInt("sort_order"))
					.build()
					);
		}

		// The helpers run before this method's batch is applied, so they still see the item rows
		// as they were before this call. A product that is new to the category is therefore
		// inserted only if no item row anywhere refers to it.
		syncCategoryProduct(jsonArrayProduct,catId);
		for (int i=0; i < jsonArrayProduct.length(); i++) {
			JSONObject product = jsonArrayProduct.getJSONObject(i);
			// One product request is issued for every listed product, whether or not its row
			// changed.
			IVHttpClient.getInstance(mContext).getProduct(product.getInt("product_id"), null);
		}

		// Resources, and their media through syncMedia, are committed before the item changes
		// below.
		syncCategoryResource(jsonArrayResource, catId);

		// Applied last. If either helper throws, the method exits and these item changes are never
		// applied.
		if(changeList.size()>0) {
			mContentResolver.applyBatch("com.smartbasketball.video", changeList);

			mContentResolver.notifyChange(
					IVDBContract.Item.CONTENT_URI,
					null,
					false);
		}

	}
	
}
