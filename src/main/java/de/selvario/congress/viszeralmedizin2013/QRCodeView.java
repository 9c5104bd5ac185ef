/*
 * An empty View subclass that adds only the context constructor.
 */
package de.selvario.congress.viszeralmedizin2013;

import android.content.Context;
import android.view.View;

public class QRCodeView extends View {

	public QRCodeView(Context context) {
		super(context);
	}
}
