/*
 * Stand-in for a document of the cloud document database (not served).
 */
package com.google.firebase.firestore;

public class DocumentReference {
}
