// Stand-in for DialogError of Facebook's old Android SDK (com.facebook.android): the error type
// of Facebook.DialogListener. This stand-in's dialogs do not fail, so none is made.
package com.facebook.android;

public class DialogError extends Throwable {
}
