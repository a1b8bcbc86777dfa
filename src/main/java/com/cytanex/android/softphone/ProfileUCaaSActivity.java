/*
 * Shows and edits the signed-in user's UCaaS profile: a round photo (or initials when there is no
 * picture), the display name, and company, first and last name fields. Tapping a name field opens
 * a small save/cancel panel that is added straight to the window manager. Save posts the value
 * through UCaaSHelper, stores it in the drawer context, then calls refreshValues to reload the
 * fields and the main activity's drawer. Tapping the photo while connected opens
 * ImagesSelectionDialog, which starts a file picker or the camera. onActivityResult then rewrites
 * the chosen image as a rotated, downsampled PNG, moves it to a "user.<ext>" file and posts it;
 * the camera path relies on mCurrentPhotoPath being set by createImageFile before the camera
 * starts.
 */
package com.cytanex.android.softphone;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.cytanex.R;
import com.cytanex.android.helpers.ConnectionHelper;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.UserHelper;
import com.cytanex.android.softphone.ucaas.EUCaasRole;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.RBBConstants;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public class ProfileUCaaSActivity extends AppCompatActivity {

	/**
	 * Target for the longer side, in pixels, in getCorrectlyOrientedImage; an image whose rotated
	 * width or height exceeds it is decoded with a power-of-two inSampleSize.
	 */
	private static final int IMAGE_MAX_SIZE = 256;

	// Panel view of the most recently opened popup, removed from the window manager at destroy
	private View mPopupView;

	/**
	 * Only the most recent panel can be removed here, because each display*Popup call overwrites
	 * mPopupView. The isAttachedToWindow check skips a panel already closed by Save or Cancel,
	 * since removeView on a detached view throws.
	 */
	@Override
	protected void onDestroy() {
		if (mPopupView != null && mPopupView.isAttachedToWindow()) {
			((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mPopupView);
		}
		mPopupView = null;
		super.onDestroy();
	}
	
	/**
	 * The two request codes let onActivityResult tell a file-picker result (42) from a camera
	 * result (43).
	 */
	private static final int READ_REQUEST_CODE = 42;
    private static final int REQUEST_IMAGE_CAPTURE = 43;
    
    /**
     * Offers two sources for a new profile photo. It is an inner class, so startActivityForResult,
     * getPackageManager, getID and mImagesSelectionDialog resolve to the enclosing activity, and
     * results arrive in the activity's onActivityResult.
     */
    class ImagesSelectionDialog extends Dialog {

		public ImagesSelectionDialog(Context context) {
			super(context);
		}

		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // requestWindowFeature has to run before setContentView; requesting a feature after
	        // content is added throws.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        // Resources are looked up by name through getID, which returns 0 for a name that does
	        // not exist, so a renamed layout or id fails at runtime here rather than at compile
	        // time.
	        setContentView(getID("layout", "picture_type_chooser"));
	
	        ImageView imgPictureFileIcon = (ImageView) findViewById(getID("id", "ico_picture_file"));
	        LinearLayout layoutImages = (LinearLayout) findViewById(getID("id", "layout_images"));
	        TextView tvFilesApp = (TextView) findViewById(getID("id", "files_app"));
	
	        View.OnClickListener pickFileListener = new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
					
					   intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
		                        "image/gif",
			                    "image/jpg",
			                    "image/png",
			                    "image/jpeg"
			            });
					
					startActivityForResult(intent,READ_REQUEST_CODE);
				 
					ImagesSelectionDialog.this.dismiss();
				}
			};
	
	        // The row, the icon and the label all share one listener, so tapping any of them
	        // starts the same pick.
	        layoutImages.setOnClickListener(pickFileListener);
	        imgPictureFileIcon.setOnClickListener(pickFileListener);
	        tvFilesApp.setOnClickListener(pickFileListener);
	
	        TextView tvPhotoApp = (TextView) findViewById(getID("id", "photo_app"));
	        ImageView imgIcoPictureCamera = (ImageView) findViewById(getID("id","ico_picture_camera"));
	        LinearLayout layoutPhotos = (LinearLayout) findViewById(getID("id", "layout_photos"));
	
	        // The CAMERA permission is checked on the app context. If it is not granted, the
	        // request uses code 1 and the dialog stays open, so onRequestPermissionsResult can
	        // call capturePicture on it after the user grants access.
	        View.OnClickListener capturePictureListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
						capturePicture();
					} else {
				        ActivityCompat.requestPermissions(ProfileUCaaSActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
					}
				}
			};
	
	        tvPhotoApp.setOnClickListener(capturePictureListener);
	        imgIcoPictureCamera.setOnClickListener(capturePictureListener);
	        layoutPhotos.setOnClickListener(capturePictureListener);
	    }
		
		/**
		 * Does nothing, and leaves the dialog open, when no app handles ACTION_IMAGE_CAPTURE.
		 * Otherwise createImageFile records mCurrentPhotoPath, and the file is exposed through the
		 * "<package>.fileprovider" authority as EXTRA_OUTPUT so the camera writes the full photo
		 * there. If the file cannot be created the camera is not started, but the dialog still
		 * closes.
		 */
		private void capturePicture() {
	        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
	            File photoFile = null;
	            try {
	                photoFile = createImageFile();
	            } catch (IOException ex) {
	            }
	            // Continue only if the File was successfully created
	            if (photoFile != null) {
	                Uri photoURI = FileProvider.getUriForFile(ProfileUCaaSActivity.this,
	                        ProfileUCaaSActivity.this.getApplicationContext().getPackageName() + ".fileprovider",
	                        photoFile);
	                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
	                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
	            }
	            // Dismisses through the activity field, which the photo tap sets to this dialog
	            // before calling show().
	            mImagesSelectionDialog.dismiss();
	        }
	    }
	}
	
	protected EditText mEditextTextCompanyName;
    protected EditText mEditextTextFirstName;
    protected EditText mEditextTextLastName;
    /**
     * Replaced on each photo tap. The permission callback calls capturePicture through this field,
     * so it has to hold the dialog that asked for the permission.
     */
    protected ImagesSelectionDialog mImagesSelectionDialog;
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
        // Hides the soft keyboard for whichever view has focus each time the screen resumes,
        // including after returning from the picker or the camera.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
     }
    

	protected CircleImageView mContactPhoto;
    protected TextView mContactExtension;
    protected CardView mContactCardView;
	protected TextView mTextViewContactName;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getID("layout", "profile_ucaas"));
        
        // A missing toolbar or action bar only prints a stack trace here; the rest of onCreate
        // still runs.
        try {
	        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
	        setSupportActionBar(toolbar);
	        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			Drawable upArrow = getResources().getDrawable(R.drawable.ico_back_arrow_white);
			getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
        
        // May be null when the user has no stored picture. onActivityResult deletes this file
        // before saving its replacement.
        mCurrUserPicture = UserHelper.getInstance().getMyLocalPic(this);
        
        mContactPhoto = (CircleImageView)findViewById(getID("id","contactPhoto"));
        // The source dialog opens only while ConnectionHelper reports a connection; otherwise the
        // tap does nothing.
        mContactPhoto.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (ConnectionHelper.getInstance().isConnected()) {
					mImagesSelectionDialog = new ImagesSelectionDialog(ProfileUCaaSActivity.this);
					mImagesSelectionDialog.show();
				}
			}
		});
        mContactExtension = (TextView)findViewById(getID("id","contactExtension"));
        
        mContactCardView = (CardView) findViewById(getID("id","contact_cardView"));
        
        // Width 1 is the default. It is raised to 6 only when a picture drawable exists.
        mContactPhoto.setBorderWidth(1);
        Drawable picture = UserHelper.getInstance().getMyPictureDrawable(this);
		if (picture!=null){
			mContactPhoto.setImageDrawable(picture);
			mContactPhoto.setBorderColor(getColor(R.color.cytanex_main_light_blue));
			mContactPhoto.setBorderWidth(6);	
			mContactExtension.setVisibility(View.GONE);	
		} else {
	        // Initials come from the first two whitespace-separated words of the display name,
	        // upper-cased. "ann  marie lee" gives "AM" and "ann" gives "A". A null name, an empty
	        // name, or a leading space (which makes the first part empty, so charAt(0) throws) is
	        // caught, and the initials stay "".
	        mContactCardView.setCardBackgroundColor(getColor(R.color.cytanex_main_light_blue));
			mContactPhoto.setBorderColor(getColor(R.color.cytanex_main_light_blue));
	        String initials = "";
			try{
				String[] string = RESTFulHelper.getInstance().getDisplayName().split("\\s+");
				if (string.length>1) {
					initials = String.valueOf(string[0].charAt(0)) + String.valueOf(string[1].charAt(0)); 
				}	else if (string.length==1){
					initials = String.valueOf(string[0].charAt(0)); 
				} 
				}
				catch (Exception ex){
					ex.printStackTrace();
				}
				initials = initials.toUpperCase();
        
			mContactExtension.setText(""+initials);
			mContactExtension.setVisibility(View.VISIBLE);
        }
        
        mTextViewContactName = (TextView)findViewById(getID("id","contact_name"));
        mTextViewContactName.setText(RESTFulHelper.getInstance().getDisplayName());
        mTextViewContactName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
        
        mEditextTextCompanyName = (EditText) findViewById(R.id.editTextcompany_name);
        mEditextTextFirstName = (EditText) findViewById(R.id.editTextFirstName);
        mEditextTextLastName = (EditText) findViewById(R.id.editTextLastName);
        
        // Only the ACCOUNT_OWNER and ADMIN roles get a listener on the company field. For any
        // other role, tapping it opens nothing, while the first and last name listeners below are
        // always set.
        if (UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getuCaasRole()==EUCaasRole.ACCOUNT_OWNER  || UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getuCaasRole()==EUCaasRole.ADMIN) {
        	mEditextTextCompanyName.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				displayChangeCompanyNamePopup();
    			}
    		});
        	}
        mEditextTextFirstName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				displayChangeFirstNamePopup();
			}
		});
        mEditextTextLastName.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				displayChangeLastNamePopup();
			}
		});
        
        // refreshValues also calls into the main activity, so LifeCycleHelper must already hold
        // that activity when this screen is created.
        refreshValues();
    }
    
    
    /**
     * Reads the values back from the drawer context rather than from the popups, so the fields
     * show what the save handlers stored. The header name is re-read from RESTFulHelper, and the
     * main activity's navigation drawer is redrawn to match.
     */
    public void refreshValues() {
        mEditextTextCompanyName.setText(UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getCompanyName());
        mEditextTextFirstName.setText(UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getFirstName());
        mEditextTextLastName.setText(UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getLastName());
        mTextViewContactName.setText(RESTFulHelper.getInstance().getDisplayName());
        LifeCycleHelper.getInstance().getMainActivity().refreshNavigationDrawer();
    }
    
    /**
     * Inflates popup_savename with no parent and adds it to the window manager as an application
     * panel, prefilled with the current first name. Save posts it under the key "FirstName",
     * stores it in the drawer context, refreshes the screen, then removes the panel. Cancel only
     * removes the panel. Recording the panel in mPopupView lets onDestroy remove it if it is still
     * showing.
     */
    private void displayChangeFirstNamePopup(){    	
    	final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		LayoutInflater layoutInflater = 
				(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);   
    	
		final View popupView = layoutInflater.inflate(R.layout.popup_savename, null);  
		mPopupView = popupView;
		final EditText editTextName = (EditText) popupView.findViewById(R.id.enterNameEditext);
		editTextName.setText(UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getFirstName());
		Button btnSave = (Button) popupView.findViewById(R.id.save);
		Button btnCancel = (Button) popupView.findViewById(R.id.cancel);

		btnSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The post and the local update both use the typed text as is, including an empty
				// string. The drawer context is set right after the post call, so refreshValues
				// shows the new value at once.
				UCaaSHelper.getInstance().sendPostUserSettingsUcaaS("FirstName", editTextName.getText().toString());
				UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().setFirstName(editTextName.getText().toString());
				refreshValues();
				windowManager.removeView(popupView);
			}
		});
		
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				windowManager.removeView(popupView);
			}
		});
		
		// The size wraps the content. Flags start at 0, and FLAG_DIM_BEHIND is added below because
		// dimAmount only takes effect with that flag; 0.5 dims the activity behind the panel by
		// half.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			    WindowManager.LayoutParams.WRAP_CONTENT,      // Width
			    WindowManager.LayoutParams.WRAP_CONTENT,      // Height
			    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,  // Type
			    0,                                            // Flags
			    PixelFormat.TRANSLUCENT                       // Format
			);    	
    	params.gravity = Gravity.CENTER;
    	params.setTitle("Load Average");
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.5f;
		windowManager.addView(popupView, params);
    }
    
    /**
     * Same panel as the first-name one, with two differences: the editor is not prefilled, and
     * Save goes through sendPostCompanyNameUcaaS instead of a user-settings key. onCreate wires it
     * only for the owner and admin roles.
     */
    private void displayChangeCompanyNamePopup(){    	
    	final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		LayoutInflater layoutInflater = 
				(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);   
    	
		final View popupView = layoutInflater.inflate(R.layout.popup_savename, null);  
		mPopupView = popupView;
		final EditText editTextName = (EditText) popupView.findViewById(R.id.enterNameEditext);
		Button btnSave = (Button) popupView.findViewById(R.id.save);
		Button btnCancel = (Button) popupView.findViewById(R.id.cancel);

		btnSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UCaaSHelper.getInstance().sendPostCompanyNameUcaaS(editTextName.getText().toString());
				UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().setCompanyName(editTextName.getText().toString());
				refreshValues();
				windowManager.removeView(popupView);
			}
		});
		
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				windowManager.removeView(popupView);
			}
		});
		
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			    WindowManager.LayoutParams.WRAP_CONTENT,      // Width
			    WindowManager.LayoutParams.WRAP_CONTENT,      // Height
			    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,  // Type
			    0,                                            // Flags
			    PixelFormat.TRANSLUCENT                       // Format
			);    	
    	params.gravity = Gravity.CENTER;
    	params.setTitle("Load Average");
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.5f;
		windowManager.addView(popupView, params);
    }
    
    /**
     * Mirrors the first-name panel, prefilled with the current last name, and saves under the key
     * "LastName" through setLastName.
     */
    private void displayChangeLastNamePopup(){    	
    	final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		LayoutInflater layoutInflater = 
				(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);   
    	
		final View popupView = layoutInflater.inflate(R.layout.popup_savename, null);  
		mPopupView = popupView;
		final EditText editTextName = (EditText) popupView.findViewById(R.id.enterNameEditext);
		editTextName.setText(UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getLastName());
		Button btnSave = (Button) popupView.findViewById(R.id.save);
		Button btnCancel = (Button) popupView.findViewById(R.id.cancel);

		btnSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UCaaSHelper.getInstance().sendPostUserSettingsUcaaS("LastName", editTextName.getText().toString());
				UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().setLastName(editTextName.getText().toString());
				refreshValues();
				windowManager.removeView(popupView);
			}
		});
		
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				windowManager.removeView(popupView);
			}
		});
		
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			    WindowManager.LayoutParams.WRAP_CONTENT,      // Width
			    WindowManager.LayoutParams.WRAP_CONTENT,      // Height
			    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,  // Type
			    0,                                            // Flags
			    PixelFormat.TRANSLUCENT                       // Format
			);    	
    	params.gravity = Gravity.CENTER;
    	params.setTitle("Load Average");
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.5f;
		windowManager.addView(popupView, params);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow (android.R.id.home) acts as Back and consumes the event; every
		// other item goes to the superclass.
		if( item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        }
		 return super.onOptionsItemSelected(item);
	}

    /**
     * Working file for a newly chosen picture, handed from the result branches to the save step.
     * Any failure in processing sets it to null, which skips the save step.
     */
    protected File mUserPicture;
    
    /**
     * Saved picture file, named "user.<ext>" once replaced; the old one is deleted before a new
     * one is written.
     */
    protected File mCurrUserPicture;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Both branches leave mUserPicture holding a rotated, downsampled, PNG-encoded image and
        // show it in mContactPhoto. The shared save step further down runs only when mUserPicture
        // is non-null, so a cancelled or failed result changes nothing.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri imagePath = resultData.getData();
                try{
	               	// The extension comes from the picked content's MIME type, so "image/png"
	               	// gives "png". The working file is tempUser.<ext> in the app files directory,
	               	// overwritten on each pick; an unknown type yields a null extension, which
	               	// concatenates as "null".
	               	String fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(imagePath));
	               	
	               	mUserPicture = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator
	                     + "tempUser" + "." + fileExtension);
	               	
	               	try {
	               		Uri newUri = Uri.fromFile(mUserPicture);
	               		// The picked content is first copied raw into the working file so
	               		// getCorrectlyOrientedImage can read it through a file Uri. For that Uri
	               		// the media-store query gives no cursor, so getOrientation falls back to
	               		// the file's EXIF data.
	               		try (FileOutputStream fos = new FileOutputStream(mUserPicture);
	 	               		InputStream inputStreamUri = getContentResolver().openInputStream(imagePath)) {
	 	               		IOUtils.copy(inputStreamUri, fos);
	               		}
		               	
	               		// Uri.fromFile returns a Uri for any non-null file, so this block runs. It
	               		// overwrites the raw copy with the re-encoded PNG bytes; PNG ignores the
	               		// quality argument, and the file keeps its original extension in the name.
	               		if (newUri != null) {
	               			Bitmap scaledBitmap = getCorrectlyOrientedImage(ProfileUCaaSActivity.this, newUri);
		       				ByteArrayOutputStream bos = new ByteArrayOutputStream();
		       				scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
		       				byte[] bbitmapdata = bos.toByteArray();
		       				bos.close();
		       				
		       				FileOutputStream fos2 = new FileOutputStream(mUserPicture);
		 	               	fos2.write(bbitmapdata);
		 	               	fos2.flush();
		 	               	fos2.close();
	               		}
	               		// The preview is read back from the rewritten file, so it shows the
	               		// rotated, scaled image.
	               		try (InputStream previewStream = getContentResolver().openInputStream(newUri)) {
	               			mContactPhoto.setImageDrawable(Drawable.createFromStream(previewStream, newUri.toString()));
	               		}
	               		mContactExtension.setText("");
	               	}
	               	catch(Exception ex) {
	               		ex.printStackTrace();
	               		// Clearing the working file keeps the save step from moving or posting a
	               		// partly written file.
	               		mUserPicture = null;
	               	}
                }
                catch(Exception ex) {
               		ex.printStackTrace();
               	}
            }
        }
        else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // The camera writes to the file createImageFile prepared. When mCurrentPhotoPath is
            // null, nothing from this result is processed.
            if (mCurrentPhotoPath!=null) {
            	mUserPicture = new File(mCurrentPhotoPath);
	           	try {
		            Uri newUri = (Uri.fromFile(mUserPicture));
		           	
		            if (newUri != null) {
		               	Bitmap scaledBitmap = getCorrectlyOrientedImage(ProfileUCaaSActivity.this, newUri);
			       		ByteArrayOutputStream bos = new ByteArrayOutputStream();
			       		scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
			       		byte[] bbitmapdata = bos.toByteArray();
			       		bos.close();
			       		
			       		// The captured JPEG is overwritten in place with PNG bytes but keeps its
			       		// .jpg name.
			       		FileOutputStream fos = new FileOutputStream(mUserPicture);
			           	fos.write(bbitmapdata);
			           	fos.flush();
			           	fos.close();		           		
		            }
		           	try (InputStream previewStream = getContentResolver().openInputStream(newUri)) {
		           		mContactPhoto.setImageDrawable(Drawable.createFromStream(previewStream, newUri.toString()));
		           	}
		           	mContactExtension.setText("");
	           	}
		        catch(Exception ex) {
		        	ex.printStackTrace();
		        	mUserPicture = null;
	            }
	        }
        }
        // The new name keeps the working file's extension: tempUser.png becomes user.png, and a
        // camera file ending ".jpg" becomes user.jpg. When canRename reports the same volume the
        // file is renamed; otherwise it is copied and the source deleted. Either failure is only
        // logged.
        if (mUserPicture != null) {
        	if (mCurrUserPicture!=null) 
        		mCurrUserPicture.delete();
        	
			mCurrUserPicture = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator
				+ "user" + "." + mUserPicture.getName().substring(mUserPicture.getName().lastIndexOf(".") + 1));
	   		
	   		if (canRename(mUserPicture, mCurrUserPicture)) {
	   			if (!mUserPicture.renameTo(mCurrUserPicture)) {
					Log.e(getLocalClassName(), "Error to move new app: " + mUserPicture + " > " + mCurrUserPicture);
				} else {
					System.currentTimeMillis();
				}
	   		} else {
	   			try {
	   				ConversationHelper.getInstance().copy(mUserPicture, mCurrUserPicture);
	   				mUserPicture.delete();
	   			} catch (Exception e) {
	   				Log.e(getLocalClassName(), "Error to move new app: " + mUserPicture + " > " + mCurrUserPicture);
				}
	   		}
	   		
	   		// The new picture is saved now: forget its source file, so a later result without a picture (a cancelled pick) keeps this one.
	   		mUserPicture = null;
	   		// The path is posted after the move, even when the rename or copy only logged an
	   		// error.
	   		UCaaSHelper.getInstance().postUserPicture(mCurrUserPicture.getPath());
	   				
	   		// Redraws the photo or initials the same way onCreate does, then asks the main
	   		// activity to refresh its contact picture and the app.
	   		Drawable picture = UserHelper.getInstance().getMyPictureDrawable(this);
			if (picture!=null){
				mContactPhoto.setImageDrawable(picture);
				mContactPhoto.setBorderColor(getColor(R.color.cytanex_main_light_blue));
				mContactPhoto.setBorderWidth(6);	
				mContactExtension.setVisibility(View.GONE);	
			} else {
		        mContactCardView.setCardBackgroundColor(getColor(R.color.cytanex_main_light_blue));
				mContactPhoto.setBorderColor(getColor(R.color.cytanex_main_light_blue));
		        String initials = "";
				try{
					String[] string = RESTFulHelper.getInstance().getDisplayName().split("\\s+");
					if (string.length>1) {
						initials = String.valueOf(string[0].charAt(0)) + String.valueOf(string[1].charAt(0)); 
					}	else if (string.length==1){
						initials = String.valueOf(string[0].charAt(0)); 
					} 
					}
					catch (Exception ex){
						ex.printStackTrace();
					}
					initials = initials.toUpperCase();
	        
				mContactExtension.setText(""+initials);
				mContactExtension.setVisibility(View.VISIBLE);
	        }
			
			LifeCycleHelper.getInstance().getMainActivity().refreshContactPicture();
			LifeCycleHelper.getInstance().getMainActivity().refreshApp();
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }
    
    /**
     * Returns rotation in degrees. When the media-store query returns a cursor with exactly one
     * row, it returns that row's ORIENTATION value; a cursor with any other count gives -1. When
     * the query returns no cursor, it maps the EXIF tag to 90, 180 or 270, and any other tag value
     * or read error gives 0.
     */
    public static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

        if (cursor == null) {
        	int orientation = 0;
        	try {
	        	// photoUri.getPath() is a usable file path only for file Uris, which is the kind
	        	// onActivityResult passes in.
	        	ExifInterface exif = new ExifInterface(photoUri.getPath());
	        	switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
	        	        ExifInterface.ORIENTATION_NORMAL)) {
	        	    case ExifInterface.ORIENTATION_ROTATE_90: 
	        	    	orientation = 90;
	        	        break;
	        	    case ExifInterface.ORIENTATION_ROTATE_180: 
	        	    	orientation = 180;
	        	        break;
	        	    case ExifInterface.ORIENTATION_ROTATE_270:
	        	    	orientation = 270;
	        	        break;
        	    	}
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
        	return orientation;
        }
        if (cursor.getCount() != 1) {
            return -1;
        }

        cursor.moveToFirst();
        return cursor.getInt(0);
    }

    /**
     * Makes two passes over the stream. The first reads only the bounds, which are swapped for 90
     * or 270 degrees so the size limit applies to the image as displayed. Example: a 4000 by 3000
     * photo gives log(256/4000)/log(0.5) ≈ 3.97, which rounds up to 4, so the scale is 16 and the
     * decode is about 250 by 188. A side of 300 still gets scale 2 and ends at 150. The second
     * pass decodes, then rotates when needed.
     */
    public static Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(photoUri);
        BitmapFactory.Options dbo = new BitmapFactory.Options();
        dbo.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, dbo);
        is.close();

        int rotatedWidth, rotatedHeight;
        int orientation = getOrientation(context, photoUri);

        if (orientation == 90 || orientation == 270) {
            rotatedWidth = dbo.outHeight;
            rotatedHeight = dbo.outWidth;
        } else {
            rotatedWidth = dbo.outWidth;
            rotatedHeight = dbo.outHeight;
        }

        Bitmap srcBitmap;
        is = context.getContentResolver().openInputStream(photoUri);
        if (rotatedWidth > IMAGE_MAX_SIZE || rotatedHeight > IMAGE_MAX_SIZE) {
            // Power-of-two sample size that brings the larger side down to IMAGE_MAX_SIZE
            int scale = (int) Math.pow(2.0, (int) Math.ceil(
                    Math.log(((double) IMAGE_MAX_SIZE) / Math.max(rotatedHeight, rotatedWidth)) / Math.log(0.5)));

            // Create the bitmap from file
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            srcBitmap = BitmapFactory.decodeStream(is, null, options);
        } else {
            srcBitmap = BitmapFactory.decodeStream(is);
        }
        is.close();

        /*
         * if the orientation is not 0 (or -1, which means we don't know), we
         * have to do a rotation.
         */
        if (orientation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);

            srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                    srcBitmap.getHeight(), matrix, true);
        }

        return srcBitmap;
    }

	/**
	 * Drops a leading "/mnt/" or "/", then removes every "/" followed by a run of word characters.
	 * What is left is the first path segment plus any trailing non-word text, such as an
	 * extension. For example, /data/user/0/app/files/tempUser.png and
	 * /data/user/0/app/files/user.png both reduce to "data.png" and are renamed. A ".jpg" file
	 * under /storage reduces to "storage.jpg", so that pair is copied instead.
	 */
	private boolean canRename(File origin, File destine) {

        final String sourcePath = origin.getAbsolutePath().replaceAll("^(/mnt/|/)", "");
        final String targetPath = destine.getAbsolutePath().replaceAll("^(/mnt/|/)", "");

        final String sourceVolumePath = sourcePath.replaceAll("\\/\\w+", "");
        final String targetVolumePath = targetPath.replaceAll("\\/\\w+", "");

        return sourceVolumePath.equals(targetVolumePath);
    }
	

    /**
     * Returns 0 when no resource of that type and name exists in this package.
     */
    public int getID(String type, String name) {
    	return getResources().getIdentifier(name, type, getPackageName());
    }
    
    /**
     * Written by createImageFile before the camera starts and read by the camera branch of
     * onActivityResult.
     */
    String mCurrentPhotoPath;
    
	private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The name joins a timestamp to the second with the random digits createTempFile adds, so
        // two captures in the same second still get distinct .jpg files in the app's external
        // Pictures directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }
	
    /**
     * Request code 1 is the camera request made by the dialog. This method checks the permission
     * again instead of reading grantResults, and on success resumes through the dialog still held
     * in mImagesSelectionDialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
        case 1:
            if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            	mImagesSelectionDialog.capturePicture();
            }
            break;
        }
    }

}
