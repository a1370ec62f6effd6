/*
 * Stand-in for a document of the cloud document database (not served).
 */
package com.google.firebase.firestore;

public class DocumentReference {
    private final String id;

    DocumentReference(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
