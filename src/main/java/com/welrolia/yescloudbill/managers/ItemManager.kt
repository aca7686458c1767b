/*
 * Keeps in-memory lists of items and categories that mirror a Realm cache and, when the user is
 * logged in on the legacy POS server, that server. `init` first loads the Realm copies and
 * notifies listeners, then requests fresh lists whose responses replace the memory lists, notify
 * listeners and are written back to Realm asynchronously. Creates and updates are written to Realm
 * first when an offline licence is available, then sent to the server; the returned record is
 * stored, the lists are re-read and only then do callbacks run. Lookups filter the memory lists,
 * and `clear` deletes both Realm tables and empties both lists.
 */
package com.welrolia.yescloudbill.managers

import android.content.Context

import com.welrolia.yescloudbill.api.ApiService
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.helpers.ApiHelper
import com.welrolia.yescloudbill.helpers.CsvHelper
import com.welrolia.yescloudbill.managers.licence.OfflineLicenceManager
import com.welrolia.yescloudbill.models.Category
import com.welrolia.yescloudbill.models.Item

import io.realm.Realm

object ItemManager : BaseManager() {

    /**
     * Null until the first load. After a clear it holds an empty list instead, which makes
     * `getItems` reload from Realm, while null makes it return an empty list without loading.
     */
    private var mItems: List<Item>? = null
    private var mCategories: List<Category>? = null

    fun init(context: Context) {
        loadCategoriesAndItemsFromCache()
        updateCategoriesList(context)
        updateItemsList(context)
    }

    /**
     * Both lists are reloaded before one notification, so listeners never see new categories
     * alongside old items.
     */
    internal fun loadCategoriesAndItemsFromCache() {
        loadCategoriesFromCache()
        loadItemsFromCache()
        notifyAllListeners()
    }

    internal fun loadItemsFromCache(): List<Item> {
        val realm = Realm.getDefaultInstance()
        // `copyFromRealm` detaches the results, so the list stays usable after the `realm.close()`
        // that runs inside `also`.
        return realm.copyFromRealm(realm.where(Item::class.java).findAll()).also {
            mItems = it
            realm.close()
        }
    }

    internal fun loadCategoriesFromCache(): List<Category> {
        val realm = Realm.getDefaultInstance()
        return realm.copyFromRealm(realm.where(Category::class.java).findAll()).also {
            mCategories = it
            realm.close()
        }
    }

    private fun updateCategoriesList(context: Context) {
        if (!UserManager.isLoggedInOnLegacyPosServer()) return

        ApiHelper.apiRequest(ApiService.get(context).getCategories(), context, { categoriesResponseModel ->
            updateCategoriesList(categoriesResponseModel.data)
        }, { errorMessage ->
            AlertHelper.toastOnUiThread(context, "Error: $errorMessage")
        })
    }

    private fun updateItemsList(context: Context) {
        if (!UserManager.isLoggedInOnLegacyPosServer()) return

        ApiHelper.apiRequest(ApiService.get(context).getItemList(), context, { itemListModel ->
            updateItemsList(itemListModel.data)
        }, { errorMessage ->
            AlertHelper.toastOnUiThread(context, errorMessage)
        })
    }

    fun createOrUpdateItem(
        context: Context,
        categoryId: Int,
        id: Int,
        plu: Int,
        ean: String,
        name: String,
        price: Float,
        mrp: Float,
        unit: String,
        netPriceWoTax: Float,
        gst: Float,
        stock: Float,
        isSyncEnabled: Boolean,
        bill_sale_status: Boolean,
        onSuccess: () -> Unit
    ) {
        val item = Item(
            id,
            categoryId,
            ean,
            name,
            plu,
            price,
            mrp,
            unit,
            netPriceWoTax,
            "",
            gst,
            0f,
            stock,
            isSyncEnabled,
            bill_sale_status
        )

        // Without an offline licence nothing is written locally here, and the item reaches Realm
        // only through the server response.
        if (OfflineLicenceManager.isLicenceAvailable()) {
            createOrUpdateItemLocal(item)
        }

        // Runs after the create or update call has already re-read items, so the lists are
        // reloaded a second time and listeners are notified again before the caller's `onSuccess`.
        val onItemSuccess = {
            loadCategoriesAndItemsFromCache()

            // update to POS machine
            if (isSyncEnabled) {
                PosScalesManager.updateProductsToOnlineMachines(item)
            }
            onSuccess()
        }

        // This tests the `id` argument, not `item.id`, so a new item that was just given a local
        // id still goes through the create call.
        if (id == 0) {
            createItemToServer(context, item, onItemSuccess)
        } else {
            updateItemToServer(context, item, onItemSuccess)
        }
    }

    fun createOrUpdateCategory(
        context: Context,
        id: Int,
        name: String,
        description: String,
        callback: (String?) -> Unit
    ) {
        val newCategory = Category(id, name, null, description, "")

        if (OfflineLicenceManager.isLicenceAvailable()) {
            createOrUpdateCategoryLocal(newCategory)
        }

        if (id == 0) {
            // If the user is not logged in on the legacy server, `createCategoryToServer` returns
            // early and `callback` is never invoked. The same holds for updates.
            createCategoryToServer(context, newCategory) { callback(it) }
        } else {
            updateCategoryToServer(context, newCategory) { callback(it) }
        }
    }

    private fun createItemToServer(
        context: Context,
        item: Item,
        onSuccess: () -> Unit
    ) {
        // On failure only a toast is shown and `onSuccess` is not called. On success the server's
        // copy replaces the local one, inside a transaction whose Realm is closed by `use`.
        ApiHelper.apiRequest(ApiService.get(context).createItem(item), context, { itemResponse ->
            Realm.getDefaultInstance().use { it.executeTransaction { realm ->
                realm.insertOrUpdate(itemResponse.data)
            } }
            loadItemsFromCache()
            notifyAllListeners()
            onSuccess()
        }, { errorMessage ->
            AlertHelper.toastOnUiThread(context, "Error: $errorMessage")
        })
    }

    private fun updateItemToServer(
        context: Context,
        item: Item,
        onSuccess: () -> Unit
    ) {
        ApiHelper.apiRequest(ApiService.get(context).updateItem(item), context, { itemResponse ->
            Realm.getDefaultInstance().use { it.executeTransaction { realm ->
                realm.insertOrUpdate(itemResponse.data)
            } }
            loadItemsFromCache()
            notifyAllListeners()
            onSuccess()
        }, { errorMessage ->
            AlertHelper.toastOnUiThread(context, "Error: $errorMessage")
        })
    }

    private fun createOrUpdateCategoryLocal(category: Category) {
        val realm = Realm.getDefaultInstance()

        // only a new category gets the next free id
        if (category.id == 0) {
            // `max` returns null on an empty table, which gives id 1. With stored ids 3 and 7, the
            // new category gets 8.
            val id = ((realm.where(Category::class.java).max("id")
                ?: 0).toInt()) + 1
            category.id = id
        }

        realm.executeTransaction { realm1: Realm ->
            realm1.insertOrUpdate(category)
        }
        realm.close()

        // Leaving an empty list instead of reloading makes the next `getCategories` call re-read
        // Realm.
        clearCategoriesCache()
        notifyAllListeners()
    }

    private fun createOrUpdateItemLocal(item: Item) {
        val realm = Realm.getDefaultInstance()

        // only a new item gets the next free id
        if (item.id == 0) {
            // The same next-id rule as for categories: the stored ids 1, 2, 5 give 6.
            val id = ((realm.where(Item::class.java).max("id") ?: 0).toInt()) + 1
            item.id = id
        }

        realm.executeTransaction { realm1: Realm ->
            realm1.insertOrUpdate(item)
        }
        realm.close()

        // Emptied rather than reloaded, so listeners notified now see no items until `getItems`
        // refills the list from Realm.
        clearItemsCache()
        notifyAllListeners()
    }

    private fun createCategoryToServer(
        context: Context,
        category: Category,
        callback: (String?) -> Unit
    ) {
        if (!UserManager.isLoggedInOnLegacyPosServer()) return

        ApiHelper.apiRequest(ApiService.get(context).createCategory(category), context, { categoryResponseModel ->
            Realm.getDefaultInstance().use { it.executeTransaction { realm ->
                realm.insertOrUpdate(categoryResponseModel.data)
            } }
            loadCategoriesFromCache()
            notifyAllListeners()
            // A null argument tells the caller the request succeeded. Otherwise the caller
            // receives the error message.
            callback(null)
        }, { errorMessage ->
            callback(errorMessage)
            AlertHelper.toastOnUiThread(context, "Error: $errorMessage")
        })
    }

    private fun updateCategoryToServer(
        context: Context,
        category: Category,
        callback: (String?) -> Unit
    ) {
        if (!UserManager.isLoggedInOnLegacyPosServer()) return

        ApiHelper.apiRequest(ApiService.get(context).updateCategory(category.id, category), context, { categoryResponseModel ->
            Realm.getDefaultInstance().use { it.executeTransaction { realm ->
                realm.insertOrUpdate(categoryResponseModel.data)
            } }
            loadCategoriesFromCache()
            notifyAllListeners()
            callback(null)
        }, { errorMessage ->
            callback(errorMessage)
            AlertHelper.toastOnUiThread(context, "Error: $errorMessage")
        })
    }

    fun refreshCategoriesAndItemsFromServer(context: Context) {
        if (!UserManager.isLoggedInOnLegacyPosServer()) return

        updateCategoriesList(context)
        updateItemsList(context)
    }

    /**
     * The memory list and listeners are updated before the asynchronous Realm write has finished,
     * so a cache reload right after this can still return the old rows.
     */
    private fun updateCategoriesList(categories: ArrayList<Category>) {
        mCategories = categories
        notifyAllListeners()
        Realm.getDefaultInstance().executeTransactionAsync { realm -> realm.insertOrUpdate(categories) }
    }

    private fun updateItemsList(items: ArrayList<Item>) {
        mItems = items
        notifyAllListeners()
        Realm.getDefaultInstance().executeTransactionAsync { realm -> realm.insertOrUpdate(items) }
        // Called without an item, unlike the single-item pushes elsewhere.
        PosScalesManager.updateProductsToOnlineMachines()
    }

    /**
     * If the list is null, nothing happens and no exception is thrown. An existing list without a
     * matching id throws.
     */
    @Throws(Exception::class)
    fun updateItem(item: Item, realm: Realm? = null) {
        mItems?.toMutableList()?.let { items ->
            val index = items.indexOfFirst { it.id == item.id }
            if (index != -1) {
                items[index] = item
                mItems = items

                notifyAllListeners()
                // Listeners are notified before the item is saved, so they can observe a change
                // that is not yet persisted.
                item.save(realm)

                PosScalesManager.updateProductsToOnlineMachines(item)
            } else {
                throw Exception("Item with id ${item.id} not found")
            }
        }
    }

    fun getItemsOfCategory(categoryId: Int): List<Item> {
        // Reads the memory list only, so it returns nothing until a load has run.
        return mItems?.filter { it.categoryId == categoryId } ?: listOf()
    }

    fun getItem(id: Int): Item? {
        return mItems?.find { it.id == id }
    }

    fun getItemFromPlu(plu: Int): Item? {
        return mItems?.find { it.plu == plu }
    }

    // codes starting with "plu" also match items by their PLU number
    fun getItemsFromCode(code: String): List<Item> {
        // For "plu12", the result holds the items whose EAN is "plu12" followed by those whose PLU
        // is 12. The two lists are concatenated without removing duplicates.
        return getItemsFromEan(code) + if (code.startsWith("plu")) {
            getItemsFromPlu(code.substring(3))
        } else {
            listOf()
        }
    }

    fun getItemsFromEan(ean: String): List<Item> {
        return (mItems ?: listOf()).filter {
            it.ean == ean
        }
    }

    private fun getItemsFromPlu(plu: String): List<Item> {
        return (mItems ?: listOf()).filter {
            // Compares text, so "012" does not match PLU 12 and an empty code matches nothing.
            it.plu.toString() == plu
        }
    }

    fun getCategory(categoryId: Int): Category? {
        return getCategories().find { it.id == categoryId }
    }

    fun getCategories(): List<Category> {
        // An empty list triggers a Realm reload, but a null list returns empty without touching
        // Realm.
        return mCategories?.let {
            if (it.isEmpty()) {
                loadCategoriesFromCache()
            } else {
                it
            }
        } ?: listOf()
    }
    /**
     * Renames the JVM getter so it does not clash with the `getCategories()` method, which has the
     * same JVM signature.
     */
    @get:JvmName("categoriesGetter")
    val categories get() = getCategories()

    fun getItems(): List<Item> {
        return mItems?.let {
            if (it.isEmpty()) {
                loadItemsFromCache()
            } else {
                it
            }
        } ?: listOf()
    }

    fun getItems(search: String): List<Item> {
        return (mItems ?: listOf()).filter {
            // Matches on a case-insensitive substring of the PLU, name or EAN. A null EAN yields
            // null, which `== true` treats as no match.
            it.plu.toString().contains(search, ignoreCase = true) ||
                    it.name.contains(search, ignoreCase = true) ||
                    it.ean?.contains(search, ignoreCase = true) == true
        }
    }

    fun getSyncEnabledItems(): List<Item> {
        // Goes through `getItems`, so an emptied list is refilled from Realm before filtering.
        return getItems().filter { it.isSyncEnabled }
    }

    /**
     * Categories and items are deleted in separate transactions, so a failure in the second leaves
     * the categories already gone.
     */
    fun clear() {
        clearCategories()
        clearItems()
    }

    private fun clearCategories() {
        Realm.getDefaultInstance().use { it.executeTransaction { realm ->
            realm.where(Category::class.java).findAll().deleteAllFromRealm()
        } }

        clearCategoriesCache()
    }

    private fun clearItems() {
        Realm.getDefaultInstance().use { it.executeTransaction { realm ->
            realm.where(Item::class.java).findAll().deleteAllFromRealm()
        } }

        clearItemsCache()
    }

    private fun clearCategoriesCache() {
        mCategories = arrayListOf()
    }

    private fun clearItemsCache() {
        mItems = arrayListOf()
    }

    /**
     * Exports through `getItems`, so an emptied list is reloaded from Realm first.
     */
    fun exportItemsAsCsv(context: Context) = CsvHelper.export(context, "items.csv", getItems())

    fun exportCategoriesAsCsv(context: Context) = CsvHelper.export(context, "categories.csv", getCategories())
}
