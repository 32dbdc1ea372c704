/*
 * Edits the user's profile: nickname, signature, avatar, city, birthday and gender, filled from
 * AppUser's static fields and the application's avatar. Name and signature are edited in place.
 * City comes from a city list activity, and birthday and gender come from dialogs that report back
 * through doPositiveClick. The avatar comes from the gallery or the camera, followed by a square
 * crop whose bitmap is compressed into mAvatarImageByte. Saving sends the current values through
 * mSimpleRPC.commitUser, and the onCommitUser callback writes the same values into the application
 * and shows a message.
 */
package com.renvodor.carservice.ui.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.carservice.ui.widget.ActivityCityList;
import com.renvodor.carservice.ui.widget.FragmentAlertDatePicker;
import com.renvodor.carservice.ui.widget.FragmentAlertGender;
import com.renvodor.entity.AppUser;
import com.renvodor.util.BitmapUtil;
import com.renvodor.util.DateUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * One click listener serves every row and chooses what to do from the view id. The gallery,
 * camera, crop and city screens all report back through onActivityResult by request code.
 */
public class FragmentSetUser extends CommonRPCFragment implements
        View.OnClickListener
{
    /**
     * Corner radius passed to getRoundedCornerBitmap for both the placeholder avatar and real
     * avatars.
     */
    private static final int CORNER_SIZE = 10;

    private static final String IMAGE_UNSPECIFIED = "image/*";
    /**
     * Byte budget used to work out the compression quality of a cropped avatar in
     * onActivityResult.
     */
    private static final int PHOTOMAXSIZE = 60000;
    /**
     * Request codes that steer onActivityResult: camera capture, gallery pick, crop result and
     * city pick.
     */
    private static final int PHOTOHRAPH = 1;
    private static final int PHOTOZOOM = 2;
    private static final int PHOTORESOULT = 3;
    private static final int SELECTCITY = 4;

    /**
     * A second set of codes for the same capture, pick and crop chain. Their cases in
     * onActivityResult mirror the ones above but send the crop to PHOTORESOULT_P.
     */
    private static final int PHOTOHRAPH_P = 5;
    private static final int PHOTOZOOM_P = 6;
    private static final int PHOTORESOULT_P = 7;

    private View mAvatarView;
    private View mNameView;
    private View mSignView;
    private View mBirthdayView;
    private View mGenderView;
    private View mCityView;

    private ImageView mAvatarImageView;
    private EditText mNameEditText;
    private EditText mSignEditText;
    private TextView mAccountTextView;
    private TextView mCityTextView;
    private TextView mBirthdayTextView;
    private TextView mGenderTextView;

    /**
     * Working copies of the saved profile. The dialogs and the city list update these, and save
     * sends them rather than the text views.
     */
    private String mGenderString = AppUser.mGender;
    private Date mBirthday = AppUser.mBirthday;
    private String mCityString = AppUser.mCity;

    /**
     * Starts as the current avatar's bytes, so saving without picking a new photo sends the
     * existing image back. It is replaced only after a crop.
     */
    private byte[] mAvatarImageByte = BitmapUtil.bitmapToBytes(RenvodorApplication
            .getInstance().getAvatar());

    public static FragmentSetUser newInstance(String title)
    {
        FragmentSetUser f = new FragmentSetUser();
        f.setTitle(title);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.persional_setuser, container, false);
        mAvatarView = v.findViewById(R.id.avatarrow);
        mAccountTextView = (TextView) v.findViewById(R.id.account);
        mCityView = v.findViewById(R.id.cityrow);
        mBirthdayView = v.findViewById(R.id.birthdayrow);
        mGenderView = v.findViewById(R.id.genderrow);
        mNameView = v.findViewById(R.id.namerow);
        mSignView = v.findViewById(R.id.signrow);
        mAvatarImageView = (ImageView) v.findViewById(R.id.avatar);
        mNameEditText = (EditText) v.findViewById(R.id.name);
        mSignEditText = (EditText) v.findViewById(R.id.sign);
        mCityTextView = (TextView) v.findViewById(R.id.city);
        mBirthdayTextView = (TextView) v.findViewById(R.id.birthday);
        mGenderTextView = (TextView) v.findViewById(R.id.gender);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Without this, the save action from onCreateOptionsMenu would not appear.
        setHasOptionsMenu(true);

        mNameView.setOnClickListener(this);
        mSignView.setOnClickListener(this);

        mAvatarView.setOnClickListener(this);

        mCityView.setOnClickListener(this);

        mBirthdayView.setOnClickListener(this);

        mGenderView.setOnClickListener(this);

        mAccountTextView.setText(AppUser.mAccount);

        mNameEditText.setText(AppUser.mNickName);
        mSignEditText.setText(AppUser.mSign);
        mCityTextView.setText(mCityString);

        // The birthday row stays empty when no birthday is stored.
        if (mBirthday != null)
        {
            mBirthdayTextView.setText(DateUtil.mFormatDate.format(mBirthday));
        }

        mGenderTextView.setText(mGenderString);

        // With no avatar stored, the camera drawable is shown instead, rounded the same way.
        Bitmap bm = RenvodorApplication.getInstance().getAvatar();
        if (bm == null)
        {
            Drawable d = mContext.getResources().getDrawable(R.drawable.camera);
            mAvatarImageView.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(
                    BitmapUtil.drawableToBitmap(d), CORNER_SIZE));
        } else
        {
            mAvatarImageView.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(
                    bm, CORNER_SIZE));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.add("保存").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Any menu selection saves, since the menu holds only one item. This only sends the
        // request; the application copy is updated in onCommitUser once the reply arrives.
        mSimpleRPC.commitUser(mNameEditText.getEditableText().toString(),
                mCityString, mGenderString, mBirthday, mSignEditText
                        .getEditableText().toString(), mAvatarImageByte);
        return true;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.namerow:
        {
            mNameEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) mNameEditText
                    .getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mNameEditText, 0);
        }
            break;
        case R.id.signrow:
        {
            mSignEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) mSignEditText
                    .getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mSignEditText, 0);
        }
            break;
        case R.id.avatarrow:
        {
            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
            // Index 0 picks an image from the gallery; index 1 launches the camera.
            String[] items = new String[] { "选择本地图片", "拍照" };
            ab.setTitle("设置头像").setItems(items,
                    new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                            switch (which)
                            {
                            case 0:
                            {
                                // Starts the gallery pick through the hosting activity with
                                // request code PHOTOZOOM. The picked image's URI then goes to the
                                // crop step.
                                Intent intent = new Intent(Intent.ACTION_PICK,
                                        null);
                                intent.setDataAndType(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        IMAGE_UNSPECIFIED);
                                getActivity().startActivityForResult(intent,
                                        PHOTOZOOM);
                            }

                                break;
                            case 1:
                            {
                                // The camera writes its picture to temp.jpg under the
                                // application's avatar path. The PHOTOHRAPH case reads that same
                                // file back, so the two paths must stay in step.
                                Intent intent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                // 指定调用相机拍照后照片的储存路径
                                intent.putExtra(
                                        MediaStore.EXTRA_OUTPUT,
                                        Uri.fromFile(new File(
                                                RenvodorApplication.getInstance().mAvatarPath
                                                        + "temp.jpg")));
                                getActivity().startActivityForResult(intent,
                                        PHOTOHRAPH);
                            }
                            default:
                                break;
                            }
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                }
            }).show();

        }
            break;

        case R.id.cityrow:
        {
            // Started through the hosting activity; the chosen city returns under the "city" extra
            // with request code SELECTCITY.
            Intent i = new Intent(getActivity(), ActivityCityList.class);
            getActivity().startActivityForResult(i, SELECTCITY);
        }
            break;
        case R.id.birthdayrow:
        {
            // The years offered run from 1970 to the current year, starting at the stored
            // birthday. The result comes back in doPositiveClick with tag "date".
            FragmentAlertDatePicker fDate = FragmentAlertDatePicker.newInstance(
                    "设置生日", 1970, Calendar.getInstance().get(Calendar.YEAR),
                    mBirthday, true, false, true);
            fDate.show(getSupportFragmentManager(), "date");
        }
            break;
        case R.id.genderrow:
        {
            // The current gender is preselected in the dialog, and the choice returns under tag
            // "gender".
            FragmentAlertGender fGender = FragmentAlertGender.newInstance(
                    "设置性别", mGenderString);
            fGender.show(getSupportFragmentManager(), "gender");
        }
            break;
        }

    }

    @Override
    public void doPositiveClick(String tag, Bundle bundle)
    {
        // A missing tag or bundle is ignored, leaving every value unchanged.
        if (tag == null || bundle == null)
        {
            return;
        }

        if (tag.equals("gender"))
        {
            mGenderString = bundle.getString("gender");
            mGenderTextView.setText(mGenderString);
        } else if (tag.equals("date"))
        {
            // A null date leaves the previous birthday and its text in place.
            Serializable obj = bundle.getSerializable("date");
            if (obj != null)
            {
                mBirthday = (Date) obj;
                mBirthdayTextView
                        .setText(DateUtil.mFormatDate.format(mBirthday));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case PHOTOHRAPH:
            // A cancelled capture leaves the temp file as it was, so only a taken photo is
            // cropped.
            if (resultCode != Activity.RESULT_OK)
            {
                break;
            }
            File picture = new File(RenvodorApplication.getInstance().mAvatarPath
                    + "temp.jpg");
            startPhotoZoom(Uri.fromFile(picture), PHOTORESOULT);
            break;
        // A gallery pick carries the image URI in the result data, which is passed on to cropping.
        // With no data the pick is dropped.
        case PHOTOZOOM:
            if (data != null)
            {
                startPhotoZoom(data.getData(), PHOTORESOULT);
            }
            break;
        case PHOTORESOULT:
            if (data != null)
            {
                Bundle extras = data.getExtras();
                if (extras != null)
                {
                    // The crop step was asked for return-data, so the bitmap arrives in the "data"
                    // extra rather than as a file.
                    Bitmap photo = extras.getParcelable("data");
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Quality is PHOTOMAXSIZE divided by the bytes per row, capped at 1 and scaled
                    // to a percentage. 1280 bytes per row gives about 46.9, which is capped to 1
                    // and becomes 100; 120000 bytes per row gives 0.5, which becomes 50.
                    float rate = PHOTOMAXSIZE / (float) photo.getRowBytes();
                    rate = rate > 1 ? 1 : rate;
                    photo.compress(Bitmap.CompressFormat.PNG,
                            (int) (rate * 100), baos);
                    mAvatarImageView.setImageBitmap(BitmapUtil
                            .getRoundedCornerBitmap(photo, CORNER_SIZE));
                    mAvatarImageByte = baos.toByteArray();
                    // The photo is recycled last, after it has been compressed and passed to
                    // getRoundedCornerBitmap.
                    photo.recycle();
                }
            }
            break;
        case SELECTCITY:
            if (data != null)
            {
                // A result with no data, such as an abandoned city pick, keeps the current city.
                mCityString = data.getStringExtra("city");
                mCityTextView.setText(mCityString);
            }
            break;
        // Works like PHOTOHRAPH but routes the crop result to PHOTORESOULT_P. picture reuses the
        // variable declared in the earlier case, which Java allows because all cases of a switch
        // share one scope.
        case PHOTOHRAPH_P:
            if (resultCode != Activity.RESULT_OK)
            {
                break;
            }
            picture = new File(RenvodorApplication.getInstance().mAvatarPath
                    + "temp.jpg");
            startPhotoZoom(Uri.fromFile(picture), PHOTORESOULT_P);
            break;
        case PHOTOZOOM_P:
            if (data != null)
            {
                startPhotoZoom(data.getData(), PHOTORESOULT_P);
            }
            break;
        case PHOTORESOULT_P:
            if (data != null)
            {
                Bundle extras = data.getExtras();
                if (extras != null)
                {
                    Bitmap photo = extras.getParcelable("data");
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    float rate = PHOTOMAXSIZE / (float) photo.getRowBytes();
                    rate = rate > 1 ? 1 : rate;
                    photo.compress(Bitmap.CompressFormat.PNG,
                            (int) (rate * 100), baos);
                    mAvatarImageView.setImageBitmap(BitmapUtil
                            .getRoundedCornerBitmap(photo, CORNER_SIZE));
                    mAvatarImageByte = baos.toByteArray();
                    photo.recycle();
                }
            }
            break;
        }
    }

    public void startPhotoZoom(Uri uri, int photoResult)
    {
        // Asks a crop activity for a 1:1 crop scaled to 320 by 320 pixels and returned inline as a
        // bitmap. photoResult decides which onActivityResult case receives it.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("return-data", true);
        getActivity().startActivityForResult(intent, photoResult);
    }

    @Override
    public void onCommitUser()
    {
        // Runs once the server accepts the save. Copies the name and signature fields, read again
        // at reply time, and the working copies into the application.
        RenvodorApplication.getInstance().commitUser(
                mNameEditText.getEditableText().toString(), mCityString,
                mGenderString, mBirthday,
                mSignEditText.getEditableText().toString(), mAvatarImageByte);

        alertMessage("用户设置保存成功");
    }
}
