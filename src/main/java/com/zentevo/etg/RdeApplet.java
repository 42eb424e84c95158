package com.zentevo.etg;

import java.applet.Applet;
import java.awt.BorderLayout;

/**
 * The applet that the browser loads from the page the device serves: the editor, on the page's
 * host and with the page's parameters.
 */
public class RdeApplet extends Applet {

	private RdeETG rde;

	public void init() {
		rde = new RdeETG(this);
		setLayout(new BorderLayout());
		add(rde, BorderLayout.CENTER);
		rde.init();
	}

	public void destroy() {
		rde.destroy();
		remove(rde);
	}
}
