/*
 * Binds account rows from a cursor into RecyclerView cards that show company, full name and email.
 * Each holder stores its row's _id and sends edit and delete button taps, with that id, to one
 * shared OnItemClickListener. Each holder copies the listener reference when it is built, so the
 * listener must be set before onCreateViewHolder runs.
 */
package com.dorrator.video.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorrator.video.R;
import com.dorrator.video.common.view.RecyclerCursorAdapter;

public class AccountCardAdapter extends RecyclerCursorAdapter<AccountCardAdapter.AccountCardViewHolder> {

	/*  Constants  */
	private static final String TAG = "AccountCardAdapter";

	/*  Member Variables  */
	private OnItemClickListener mListener;

	public AccountCardAdapter(Context context, Cursor c) {
		super(context, c, 0);
	}

	@Override
	protected void onContentChanged() {
		// stub for updating cursor
	}

	/**
	 * Only holders created after this call get the new listener; existing holders keep the
	 * reference they copied.
	 */
	public void setOnItemClickListener(OnItemClickListener listener){
		mListener = listener;
	}

	@Override
	public AccountCardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View itemView = LayoutInflater.from(viewGroup.getContext()).
				inflate(R.layout.account_card, viewGroup, false);
		return new AccountCardViewHolder(itemView, mListener);
	}   

	@Override
	public void onBindViewHolder(AccountCardViewHolder card, Cursor cursor) {

		// Columns are looked up by name on each bind, so the cursor must contain the _id,
		// first_name, last_name, company and email columns.
		final int COL_ID = cursor.getColumnIndex("_id");
		final int COL_FIRST_NAME = cursor.getColumnIndex("first_name");
		final int COL_LAST_NAME = cursor.getColumnIndex("last_name");
		final int COL_COMPANY = cursor.getColumnIndex("company");
		final int COL_EMAIL = cursor.getColumnIndex("email");

		card.id = cursor.getInt(COL_ID);
		card.titleText.setText(cursor.getString(COL_COMPANY));
		// String concatenation turns a null name column into the text null.
		card.nameText.setText(cursor.getString(COL_FIRST_NAME) + " " + cursor.getString(COL_LAST_NAME));
		card.emailText.setText(cursor.getString(COL_EMAIL));
	}

	public  class AccountCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private static final String TAG = "AccountItemViewHolder";

		private OnItemClickListener mListener;
		protected int id;
		protected TextView titleText;
		protected TextView nameText;
		protected TextView emailText;
		protected TextView pinText;
		protected ImageButton editBtn;
		protected ImageButton deleteBtn;

		public AccountCardViewHolder(View itemView, OnItemClickListener listener) {
			super(itemView);
			mListener = listener;

			editBtn = (ImageButton)itemView.findViewById(R.id.account_card_edit_btn);
			deleteBtn = (ImageButton)itemView.findViewById(R.id.account_card_delete_btn);
			titleText = (TextView)itemView.findViewById(R.id.account_card_title);
			nameText = (TextView)itemView.findViewById(R.id.account_card_name_text);
			emailText = (TextView)itemView.findViewById(R.id.account_card_email_text);
			pinText = (TextView)itemView.findViewById(R.id.account_card_pin_text);

			editBtn.setOnClickListener(this);
			deleteBtn.setOnClickListener(this);
		}

		/**
		 * Compares the clicked view by identity with the two buttons, so clicks from any other
		 * view are ignored; the id sent is the one stored by the last bind.
		 */
		@Override
		public void onClick(View v) {
			if(v == editBtn){
				mListener.onEdit(v, id);
			}else if(v == deleteBtn){
				mListener.onDelete(v, id);
			}
		}
	}

	public interface OnItemClickListener{
		public void onEdit(View v, int id);
		public void onDelete(View v, int id);
	}

}
