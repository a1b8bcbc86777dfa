/*
 * Stand-in for Textoo (org.bluecabin.textoo), which no registry here serves. Written from its caller
 * (LoginEmailActivity): Textoo.config(textView).addLinksHandler(handler).apply() makes the links of
 * the TextView's text clickable (<a href> markup, from a string resource or as HTML text). A click
 * calls the handlers with the link's URL; when none returns true, the link opens as usual.
 */
package org.bluecabin.textoo;

import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Textoo
{
	private final TextView mView;
	private final List<LinksHandler> mHandlers = new ArrayList<LinksHandler>();

	private Textoo(TextView view)
	{
		mView = view;
	}

	public static Textoo config(TextView view)
	{
		return new Textoo(view);
	}

	public Textoo addLinksHandler(LinksHandler handler)
	{
		mHandlers.add(handler);
		return this;
	}

	public TextView apply()
	{
		CharSequence text = mView.getText();
		SpannableString s = new SpannableString(text);
		if (s.getSpans(0, s.length(), URLSpan.class).length == 0)
		{
			// No link spans: the text may hold the markup itself.
			Spanned html = Html.fromHtml(text.toString());
			if (html.getSpans(0, html.length(), URLSpan.class).length > 0)
			{
				s = new SpannableString(html);
			}
		}
		for (final URLSpan link : s.getSpans(0, s.length(), URLSpan.class))
		{
			int start = s.getSpanStart(link);
			int end = s.getSpanEnd(link);
			int flags = s.getSpanFlags(link);
			s.removeSpan(link);
			s.setSpan(new ClickableSpan()
			{
				@Override
				public void onClick(View widget)
				{
					for (LinksHandler handler : mHandlers)
					{
						if (handler.onClick(widget, link.getURL()))
						{
							return;
						}
					}
					link.onClick(widget);
				}
			}, start, end, flags);
		}
		mView.setText(s);
		mView.setMovementMethod(LinkMovementMethod.getInstance());
		return mView;
	}
}
