/*
 * Stand-in for LinksHandler of the Textoo library (org.bluecabin.textoo), which no registry here
 * serves. Written from its caller (LoginEmailActivity): told of a click on a link made clickable by
 * Textoo; returning true means the click is handled, false lets the link open as usual.
 */
package org.bluecabin.textoo;

import android.view.View;

public interface LinksHandler
{
	boolean onClick(View view, String url);
}
