// Local stand-in for FirebaseFirestore, which is not served on the registry: collections are read
// from the data file stubs/firestore.json (relative to the working directory), which maps each
// collection name to an array of documents. Without that file the query task is unsuccessful.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import org.json.JSONObject
import java.io.File

class FirebaseFirestore private constructor() {

    fun collection(collectionPath: String): CollectionReference = CollectionReference(collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference(private val path: String) {

    fun get(): Task<QuerySnapshot> {
        val file = File("stubs/firestore.json")
        if (!file.isFile) {
            return Task(false, null)
        }
        // A missing collection throws here, unlike Firestore, which gives an empty snapshot.
        val array = JSONObject(file.readText()).getJSONArray(path)
        val documents = ArrayList<DocumentSnapshot>()
        for (i in 0 until array.length()) {
            documents.add(DocumentSnapshot(array.getJSONObject(i)))
        }
        return Task(true, QuerySnapshot(documents))
    }
}

class QuerySnapshot(val documents: List<DocumentSnapshot>)

class DocumentSnapshot(private val fields: JSONObject) {

    fun get(field: String): Any? = fields.opt(field)

    fun getString(field: String): String? = fields.opt(field) as String?
}
