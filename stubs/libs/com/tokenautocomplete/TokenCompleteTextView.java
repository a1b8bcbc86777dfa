/*
 * Stand-in for TokenCompleteTextView of the tokenautocomplete library (com.tokenautocomplete), which
 * no registry here serves. Written from its callers (chat/ContactsCompletionView; chat/ChatGroupActivity
 * gives it its contact adapter, adds and removes tokens with addObject/removeObject and reads them with
 * getObjects): an auto-complete field whose entries become objects of type T, each shown in the text as
 * the view the subclass makes for it (getViewForObject). The text typed after the last token filters the
 * adapter (MultiAutoCompleteTextView); an item picked from the drop-down list is kept as it is; typed text is
 * made into an object by the subclass's defaultObject when the keyboard's action key is pressed or the
 * field loses focus (a null object leaves the text as typed). Deleting into a token removes it.
 */
package com.tokenautocomplete;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public abstract class TokenCompleteTextView<T> extends MultiAutoCompleteTextView
{
	private final Tokenizer mTokenizer = new TokenTokenizer();
	private Object mSelectedItem;

	public TokenCompleteTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setTokenizer(mTokenizer);
		addTextChangedListener(new TokenWatcher());
	}

	protected abstract View getViewForObject(T object);

	protected abstract T defaultObject(String completionText);

	/** The objects of the tokens in the field, in the order of the text. */
	public List<T> getObjects()
	{
		final Editable text = getText();
		TokenSpan[] spans = text.getSpans(0, text.length(), TokenSpan.class);
		Arrays.sort(spans, new Comparator<TokenSpan>()
		{
			@Override
			public int compare(TokenSpan a, TokenSpan b)
			{
				return text.getSpanStart(a) - text.getSpanStart(b);
			}
		});
		List<T> objects = new ArrayList<T>();
		for (TokenSpan span : spans)
		{
			objects.add(span.mObject);
		}
		return objects;
	}

	/** Adds a token for the object, labelled by its toString(), in place of the text typed at the end of the field. */
	public void addObject(T object)
	{
		Editable text = getText();
		insertToken(object, mTokenizer.findTokenStart(text, text.length()), text.length(), String.valueOf(object));
	}

	/** Removes the tokens whose objects equal the given one. */
	public void removeObject(T object)
	{
		Editable text = getText();
		for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class))
		{
			if (span.mObject != null && span.mObject.equals(object))
			{
				int start = text.getSpanStart(span);
				int end = text.getSpanEnd(span);
				text.removeSpan(span);
				text.delete(start, end);
			}
		}
	}

	@Override
	protected CharSequence convertSelectionToString(Object selectedItem)
	{
		mSelectedItem = selectedItem;
		return super.convertSelectionToString(selectedItem);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void replaceText(CharSequence text)
	{
		// An item picked from the list: it replaces the text typed for it.
		clearComposingText();
		int end = getSelectionEnd();
		insertToken((T) mSelectedItem, mTokenizer.findTokenStart(getText(), end), end, text.toString());
		mSelectedItem = null;
	}

	@Override
	public void onEditorAction(int actionCode)
	{
		commitTypedText();
		super.onEditorAction(actionCode);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused)
		{
			commitTypedText();
		}
	}

	private void commitTypedText()
	{
		Editable text = getText();
		int end = text.length();
		int start = mTokenizer.findTokenStart(text, end);
		String typed = text.subSequence(start, end).toString().trim();
		if (typed.length() > 0)
		{
			T object = defaultObject(typed);
			if (object != null)
			{
				insertToken(object, start, end, typed);
			}
		}
	}

	private void insertToken(T object, int start, int end, String label)
	{
		String tokenText = label + ", ";
		// The span comes in with its text, so the watchers of the change see the token (none of
		// its text is typed text to filter by).
		SpannableStringBuilder token = new SpannableStringBuilder(tokenText);
		token.setSpan(new TokenSpan(object, getViewForObject(object), tokenText), 0, tokenText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		Editable text = getText();
		text.replace(start, end, token);
		setSelection(text.length());
	}

	/** Draws the object's view in place of the token's text. */
	private class TokenSpan extends ReplacementSpan
	{
		final T mObject;
		final View mView;
		final String mText;

		TokenSpan(T object, View view, String text)
		{
			mObject = object;
			mView = view;
			mText = text;
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
		{
			int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			int widthSpec = maxWidth > 0 ? MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			mView.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mView.layout(0, 0, mView.getMeasuredWidth(), mView.getMeasuredHeight());
			if (fm != null)
			{
				// The line grows to the view's height.
				Paint.FontMetricsInt pm = paint.getFontMetricsInt();
				fm.descent = pm.descent;
				fm.bottom = pm.descent;
				fm.ascent = Math.min(pm.ascent, pm.descent - mView.getMeasuredHeight());
				fm.top = fm.ascent;
			}
			return mView.getMeasuredWidth();
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
		{
			canvas.save();
			canvas.translate(x, bottom - mView.getHeight());
			mView.draw(canvas);
			canvas.restore();
		}
	}

	/** The text being typed starts after the last token before the cursor. */
	private class TokenTokenizer implements Tokenizer
	{
		@Override
		public int findTokenStart(CharSequence text, int cursor)
		{
			int start = 0;
			if (text instanceof Spanned)
			{
				Spanned spanned = (Spanned) text;
				for (TokenSpan span : spanned.getSpans(0, cursor, TokenSpan.class))
				{
					start = Math.max(start, Math.min(cursor, spanned.getSpanEnd(span)));
				}
			}
			while (start < cursor && text.charAt(start) == ' ')
			{
				start++;
			}
			return start;
		}

		@Override
		public int findTokenEnd(CharSequence text, int cursor)
		{
			int end = text.length();
			if (text instanceof Spanned)
			{
				Spanned spanned = (Spanned) text;
				for (TokenSpan span : spanned.getSpans(cursor, text.length(), TokenSpan.class))
				{
					end = Math.min(end, Math.max(cursor, spanned.getSpanStart(span)));
				}
			}
			return end;
		}

		@Override
		public CharSequence terminateToken(CharSequence text)
		{
			return text;
		}
	}

	/** A token whose text was cut into (e.g. by a backspace) is removed whole, with its object. */
	private class TokenWatcher implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void afterTextChanged(Editable text)
		{
			for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class))
			{
				int start = text.getSpanStart(span);
				int end = text.getSpanEnd(span);
				if (!text.subSequence(start, end).toString().equals(span.mText))
				{
					text.removeSpan(span);
					text.delete(start, end);
				}
			}
		}
	}
}
