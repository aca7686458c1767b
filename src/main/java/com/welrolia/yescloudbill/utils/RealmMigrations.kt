/*
 * Upgrades a Realm database file from any earlier schema version to the current one by editing the
 * dynamic schema in place. migrate compares the file's old version against a chain of blocks, each
 * adding, removing, renaming or retyping fields and classes. Blocks run in source order, and each
 * relies on what earlier ones built. Two steps also rewrite row data: bill and token numbers are
 * copied from int to string through copyBillAndTokenNumbers, and existing cart items are numbered
 * so they can take a primary key.
 */
package com.welrolia.yescloudbill.utils

import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.FieldAttribute
import io.realm.RealmMigration
import java.util.Date

/**
 * Each `oldVersion <= n` block is cumulative: a file at version k runs every block from k upward,
 * top to bottom, unless a block's range says otherwise. Later blocks assume the fields and classes
 * made by earlier ones, so new steps go at the end as a new block with the next number.
 */
class RealmMigrations : RealmMigration {
    
    /**
     * Every block is chosen only by oldVersion, so whatever newVersion is, a run ends at the
     * schema made by the last block. A file already past that version goes through no block. Each
     * schema.get here is followed by !!, so a class absent at that point stops the migration with
     * a NullPointerException.
     */
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema

        // Only a file at version 0 runs this block, which builds Customer and both customer links
        // itself. By contrast, a file at version 3 skips this block and the ≤2 block, then gets
        // Customer and the Cart link from the 1..3 block and the Order link from the 1..5 block.
        if (oldVersion == 0L) {
            schema.get("Cart")!!
                .addField("id", Int::class.java)
                .addPrimaryKey("id")
                .addField("discount", Float::class.java)

            // Order stops holding its items directly and points at a Cart instead; the items list
            // is dropped with its contents.
            schema.get("Order")!!
                .removeField("items")
                .addRealmObjectField("cart", schema.get("Cart")!!)
                .addField("time", Date::class.java)
                .addField("discount", Float::class.java)

            // CartItem swaps price for rate; old rows lose their price values and get the new
            // column's default in rate.
            schema.get("CartItem")!!
                .addField("rate", Float::class.java)
                .removeField("price")

            // Customer is keyed by mobile number and has to exist before the Cart and Order links
            // to it below can be added.
            schema.create("Customer")
                .addField("mobileNo", String::class.java)
                .addPrimaryKey("mobileNo")
                .addField("name", String::class.java)
                .addField("area", String::class.java)
                .addField("syncedWithServer", Boolean::class.java)

            schema.get("Cart")!!
                .addRealmObjectField("customer", schema.get("Customer")!!)

            schema.get("Order")!!
                .addRealmObjectField("customer", schema.get("Customer")!!)
        }

        if (oldVersion <= 2) {
            // Both links point back at Order itself, so one order can reference two other orders.
            val order = schema.get("Order")!!
            order
                .addRealmObjectField("buyback", order)
                .addRealmObjectField("buybackOf", order)
        }

        // Version 0 already creates Customer and the Cart link in its own block.
        if (oldVersion in 1..3) {
            // This uses the same definition as the version-0 block, so both paths end with an
            // identical Customer class.
            schema.create("Customer")
                .addField("mobileNo", String::class.java)
                .addPrimaryKey("mobileNo")
                .addField("name", String::class.java)
                .addField("area", String::class.java)
                .addField("syncedWithServer", Boolean::class.java)

            schema.get("Cart")!!
                .addRealmObjectField("customer", schema.get("Customer")!!)
        }

        if (oldVersion <= 4) {
            schema.get("CartItem")!!
                .addField("mrp", Float::class.java)

            schema.get("Item")!!
                .addField("mrp", Float::class.java)
        }

        // Version 0 already adds the Order customer link in its own block.
        if (oldVersion in 1..5) {
            schema.get("Order")!!
                .addRealmObjectField("customer", schema.get("Customer")!!)
        }

        if (oldVersion <= 6) {
            schema.get("Order")!!
                .addField("tokenNumber", Int::class.java)
        }

        if (oldVersion <= 7) {
            schema.get("Item")!!
                .addField("cess", Float::class.java)
        }

        if (oldVersion <= 8){
            // price returns to CartItem after the version-0 block removed it, and the ≤10 block
            // removes it again, so a file older than 9 adds and drops it within one run.
            schema.get("CartItem")!!
                .addField("price", Float::class.java)
                .addField("tax", Float::class.java)
                .addField("cess", Float::class.java)
        }

        if (oldVersion <= 9){
            // Removing and re-adding description drops every stored description and leaves a
            // nullable String column in its place.
            schema.get("Category")!!
                .removeField("description")
                .addField("description", String::class.java)
        }

        if (oldVersion <= 10){
            schema.get("CartItem")!!
                .removeField("price")
        }

        if (oldVersion <= 11) {
            // The int billNumber and tokenNumber become strings through temporary columns. The
            // temp columns are added and made required, then filled per row from the old ints; the
            // ints are removed, the key is set, and the temp columns take the old names. An order
            // with billNumber 42 and tokenNumber 7 ends with "42" and "7". The renames must follow
            // removeField, because the old names are taken until then, and addPrimaryKey requires
            // the copied bill numbers to be unique.
            schema.get("Order")!!
                .addField("tempBillNo", String::class.java)
                .addField("tempTokenNo", String::class.java)
                .setNullable("tempBillNo",false)
                .setNullable("tempTokenNo",false)
                .transform(this::copyBillAndTokenNumbers)
                .removeField("billNumber")
                .removeField("tokenNumber")
                .addPrimaryKey("tempBillNo")
                .renameField("tempBillNo","billNumber")
                .renameField("tempTokenNo","tokenNumber")
        }

        if (oldVersion <= 12) {
            // macId is both primary key and required, so every Machine row needs a non-null macId.
            schema.create("Machine")
                .addField("macId", String::class.java, FieldAttribute.PRIMARY_KEY)
                .setNullable("macId", false)
                .addField("machineName", String::class.java)
                .addField("shopId", Int::class.java)
                .addField("machineNumber", Int::class.java)
                .addField("disconnectedAt", Date::class.java)
                .addField("connectedPort", Int::class.java)
                .addField("connectedTo", String::class.java)
                .addField("connectedInterfacePort", Int::class.java)
                .addField("lastSaleSyncedAt", Date::class.java)
                .addField("isSupportUnicode", Boolean::class.java)
                .addField("timezone", String::class.java)
        }

        if (oldVersion <= 13) {
            // For a file at version 13, this Machine comes from the file itself; for older files,
            // it was created by the ≤12 block earlier in this same call.
            val machine = schema.get("Machine")!!

            machine.addField("billPrefix", String::class.java)

            machine.addField("isSupportSales", Boolean::class.java)

            // machineName and billPrefix become required while the two port columns become
            // nullable, so a missing port is stored as null rather than a number.
            machine.setNullable("machineName", false)

            machine.setNullable("billPrefix", false)

            machine.setNullable("connectedPort", true)

            machine.setNullable("connectedInterfacePort", true)

            machine.removeField("shopId")

            // Order links to the same edited Machine schema object held in machine.
            schema.get("Order")!!
                .addRealmObjectField("machine", machine)
                .addField("bareBillNumber", Int::class.java)
        }

        if (oldVersion <= 14) {
            schema.get("CartItem")!!
                .addField("rateAndTax", Float::class.java)
        }

        if (oldVersion <= 15) {
            // SalesPerson, Chair and Table are created before the Table list and the Cart links
            // below refer to them.
            schema.create("SalesPerson")
                .addField("id", Int::class.java)
                .addPrimaryKey("id")
                .addField("name", String::class.java)
                .setNullable("name", false)
                .addField("username", String::class.java)
                .setNullable("username", false)
                .addField("password", String::class.java)
                .setNullable("password", false)
                .addField("accessCode", String::class.java)
                .setNullable("accessCode", false)
                .addField("isActive", Boolean::class.java)
                .addField("authToken", String::class.java)

            schema.create("Chair")
                .addField("id", Int::class.java)
                .addPrimaryKey("id")
                .addField("name", String::class.java)
                .setNullable("name", false)

            schema.create("Table")
                .addField("id", Int::class.java)
                .addPrimaryKey("id")
                .addField("name", String::class.java)
                .setNullable("name", false)
                .addRealmListField("chairs", schema.get("Chair")!!)

            schema.get("CartItem")!!
                    .addField("notes", String::class.java)
                    .addField("payable", Float::class.java)

            // Cart now points at its Order, while Order has pointed at its Cart since the
            // version-0 block, so the two link both ways.
            schema.get("Cart")!!
                    .addRealmObjectField("kotTable", schema.get("Table")!!)
                    .addRealmObjectField("kotChair", schema.get("Chair")!!)
                    .addRealmObjectField("salesPerson", schema.get("SalesPerson")!!)
                    .addRealmObjectField("order", schema.get("Order")!!)
                    .addField("payable", Float::class.java)
                    .addField("createdAt", Date::class.java)

            schema.get("Item")!!
                .setNullable("ean", true)

            schema.get("Category")!!
                .removeField("itemIds")
                .addField("kitchenIp", String::class.java)

            // The Customer primary key keeps its values under the new name mobile.
            schema.get("Customer")!!
                .renameField("mobileNo", "mobile")
        }

        if (oldVersion <= 16) {
            schema.get("Order")!!
                .addField("dueAmount", Float::class.java)
        }

        if (oldVersion <= 17) {
            // tokenNumber, the String column made in the ≤11 block, moves from Order to Cart; the
            // values on Order are dropped, not copied.
            schema.get("Order")!!
                .removeField("tokenNumber")

            schema.get("Cart")!!
                .addField("tokenNumber", String::class.java)
        }

        if (oldVersion <= 18) {
            // The syncedWithServer flag gives way to a required status string plus an optional
            // error string; old flags are not carried over.
            schema.get("Order")!!
                .removeField("syncedWithServer")
                .addField("serverSyncStatus", String::class.java)
                .setRequired("serverSyncStatus", true)
                .addField("serverSyncError", String::class.java)
        }

        if (oldVersion <= 19) {
            // The tender amounts leave Cart and are added to Order below without copying values;
            // the ≤24 block later drops them from Order as well.
            schema.get("Cart")!!
                .removeField("tenderUpi")
                .removeField("tenderCoupon")
                .removeField("tenderCard")
                .removeField("tenderCash")

            // OrderItem is created empty so that Order's items list can point at it; its fields
            // are added further down.
            val orderItem = schema.create("OrderItem")!!

            schema.get("Order")!!
                .addRealmListField("items", orderItem)
                .addField("tenderUpi", Float::class.java)
                .addField("tenderCard", Float::class.java)
                .addField("tenderCashBalance", Float::class.java)
                .addField("tenderCoupon", Float::class.java)
                .addField("tenderCash", Float::class.java)
                .addField("tax", Float::class.java)
                .addField("cess", Float::class.java)
                .addField("payable", Float::class.java)

            orderItem
                .addField("id", Int::class.java)
                .addPrimaryKey("id")
                .addField("itemId", Int::class.java)
                .addField("qty", Float::class.java)
                .addField("rate", Float::class.java)
                .addField("mrp", Float::class.java)
                .addField("unit", String::class.java)
                .setRequired("unit", true)
                .addField("name", String::class.java)
                .setRequired("name", true)
                .addField("discount", Float::class.java)
                .addField("payable", Float::class.java)
                .addField("tax", Float::class.java)
                .addField("cess", Float::class.java)

            // When the id column is added, existing cart items all share the same default id. The
            // transform therefore numbers them 1, 2, 3 and so on in iteration order before
            // addPrimaryKey, which needs distinct values. With four rows, the ids become 1 to 4,
            // and RealmUtils.getNextId for CartItem then returns 5.
            var cartItemId = 1

            schema.get("CartItem")!!
                .addField("id", Int::class.java, FieldAttribute.INDEXED)
                .transform {
                    it.setInt("id", cartItemId++)
                }
                .addPrimaryKey("id")

            // Expense is created here so that ShiftJournal in the ≤24 block can link to it.
            val expense = schema.create("Expense")!!

            expense
                .addField("id", Int::class.java)
                .addPrimaryKey("id")
                .addField("amount", Float::class.java)
                .addField("date", Date::class.java)
                .setRequired("date", true)
                .addField("description", String::class.java)
                .setRequired("description", true)
        }

        if (oldVersion <= 20) {
            schema.get("OrderItem")!!
                .addField("discountAmount", Float::class.java)

            schema.get("Order")!!
                .addField("orderType", String::class.java)

            schema.get("Cart")!!
                    .addField("orderType", String::class.java)
        }

        if (oldVersion <= 21) {
            schema.create("PaymentMode")!!
                .addField("id", Int::class.java)
                .addPrimaryKey("id")
                .addField("name", String::class.java)
                .setRequired("name", true)
                .addField("isActive", Boolean::class.java)
        }

        if (oldVersion <= 22) {
            schema.get("OrderItem")!!
                .addField("notes", String::class.java)
        }

        if (oldVersion <= 23) {
            // setRequired(false) on the float and boolean columns makes them nullable, so a
            // customer can have no credit limit or loyalty figure rather than a number.
            // serverSyncStatus replaces syncedWithServer, as on Order in the ≤18 block.
            schema.get("Customer")!!
                .addField("id", Int::class.java)
                .addField("email", String::class.java)
                .addField("creditLimit", Float::class.java)
                .setRequired("creditLimit", false)
                .addField("creditBalance", Float::class.java)
                .setRequired("creditBalance", false)
                .addField("loyaltyPoint", Float::class.java)
                .setRequired("loyaltyPoint", false)
                .addField("loyaltyCard", String::class.java)
                .addField("isActive", Boolean::class.java)
                .setRequired("isActive", false)
                .addField("passKey", String::class.java)
                .removeField("syncedWithServer")
                .addField("serverSyncStatus", String::class.java)
                .setRequired("serverSyncStatus", true)
        }

        if (oldVersion <= 24) {

            //Tables which are present before migration
            val salesPersonSchema = schema.get("SalesPerson")!!

            val paymentModeSchema = schema.get("PaymentMode")!!

            val orderSchema = schema.get("Order")!!

            val customerSchema = schema.get("Customer")!!

            val expenseSchema = schema.get("Expense")!!

            val cartItemSchema = schema.get("CartItem")!!

            val itemSchema = schema.get("Item")!!

            //New tables added
            val shiftSchema = schema.create("Shift")!!

            // Shift has to exist before ShiftLogModel, ShiftJournal and Order link to it.
            shiftSchema
                .addField("id", Int::class.java)
                .addPrimaryKey("id")
                .addField("name", String::class.java)
                .setRequired("name", true)
                .addField("status", String::class.java)
                .addField("createdAt", Date::class.java)
                .setRequired("createdAt", true)
                .addField("closedAt", Date::class.java)
                .addField("balance", Float::class.java)
                .addRealmObjectField("cashier", salesPersonSchema)

            val shiftLogModel = schema.create("ShiftLogModel")!!

            shiftLogModel
                .addField("id", Int::class.java)
                .addPrimaryKey("id")
                .addRealmObjectField("shift", shiftSchema)
                .addRealmObjectField("paymentMode", paymentModeSchema)
                .addField("opening", Float::class.java)
                .addField("expectedClosing", Float::class.java)
                .setRequired("expectedClosing", false)
                .addField("actualClosing", Float::class.java)
                .setRequired("actualClosing", false)

            val shiftJournal = schema.create("ShiftJournal")!!

            // debit, credit and balance are made nullable, so a journal entry can leave any of
            // them empty rather than zero.
            shiftJournal
                .addField("id", Int::class.java)
                .addPrimaryKey("id")
                .addRealmObjectField("shift", shiftSchema)
                .addRealmObjectField("paymentMode", paymentModeSchema)
                .addField("time", Date::class.java)
                .setRequired("time", true)
                .addField("type", String::class.java)
                .setRequired("type", true)
                .addRealmObjectField("order", orderSchema)
                .addRealmObjectField("customer", customerSchema)
                .addRealmObjectField("expense", expenseSchema)
                .addField("debit", Float::class.java)
                .setRequired("debit", false)
                .addField("credit", Float::class.java)
                .setRequired("credit", false)
                .addField("balance", Float::class.java)
                .setRequired("balance", false)
                .addField("description", String::class.java)
                .removeField("expense")

            //Changes in existing tables
            orderSchema
                .removeField("tenderUpi")
                .removeField("tenderCoupon")
                .removeField("tenderCard")
                .removeField("tenderCashBalance")
                .removeField("tenderCash")
                .addField("totalTender", Float::class.java)
                .addField("customerCreditUsed", Float::class.java)
                .addRealmObjectField("shift", shiftSchema)

            cartItemSchema
                .addField("kotPrintedQty", Float::class.java)

            itemSchema
                .addField("isSyncEnabled", Boolean::class.java)
        }

        if (oldVersion <= 25) {

            val cartSchema = schema.get("Cart")!!
            // The bill-level discount moves from Cart to each CartItem; existing cart discounts
            // are dropped rather than spread over the items.
            cartSchema.removeField("discount")

            val cartItemSchema = schema.get("CartItem")!!
            cartItemSchema.addField("billLevelDiscount", Float::class.java)

        }

        if (oldVersion <= 26) {
            val orderItemSchema = schema.get("OrderItem")!!
            orderItemSchema.addField("taxPercent", Float::class.java)
        }

        if (oldVersion <= 27){
            val itemSchema = schema.get("Item")!!
            itemSchema.addField("canSale", Boolean::class.java)

            val shiftSchema = schema.get("Shift")!!

            // DeletedCartLog links to Shift, so it relies on the Shift class from the ≤24 block.
            val deletedCartLog = schema.create("DeletedCartLog")!!

            deletedCartLog
                .addField("id", Int::class.java)
                .addPrimaryKey("id")
                .addField("cartId", Int::class.java)
                .addField("time", Date::class.java)
                .addField("deletedAt", Date::class.java)
                .addRealmObjectField("shift", shiftSchema)
                .addField("payable", Float::class.java)

            val orderItemSchema = schema.get("OrderItem")!!
            orderItemSchema.addField("displayRate", Float::class.java)
        }

        if (oldVersion <= 28){
            val customerSchema = schema.get("Customer")!!
            customerSchema.addField("taxNumber", String::class.java)
        }

        if (oldVersion <= 29){
            val salesPersonSchema = schema.get("SalesPerson")!!

            // Order gains two separate links to SalesPerson, while Cart's existing salesPerson
            // link is renamed to waiter and keeps its targets.
            schema.get("Order")!!
                .addRealmObjectField("waiter", salesPersonSchema)
                .addRealmObjectField("cashier", salesPersonSchema)

            schema.get("Cart")!!
                .renameField("salesPerson", "waiter")
        }

        if (oldVersion <= 30){
            // cloudId is made nullable right after being added, so existing shifts hold null until
            // a value is set.
            schema.get("Shift")!!
                .addField("cloudId", Int::class.java)
                .setNullable("cloudId", true)
        }
    }

    /**
     * The ≤11 block's transform calls this once per Order row, while billNumber and tokenNumber
     * are still int columns. It writes their decimal text into the temp columns, so 105 becomes
     * "105".
     */
    private fun copyBillAndTokenNumbers(order: DynamicRealmObject) {
        order.setString("tempBillNo", order.getInt("billNumber").toString())
        order.setString("tempTokenNo", order.getInt("tokenNumber").toString())
    }

}
