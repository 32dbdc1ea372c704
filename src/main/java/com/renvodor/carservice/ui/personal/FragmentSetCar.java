/*
 * Edits the user's car settings: rows for brand, model, trim, fuel grade, tank capacity, plate,
 * engine number and VIN, filled from the static fields of Car when the activity is created. Brand
 * comes back from a separate list activity. Model and trim need the brand's CarModel, which is
 * fetched through mSimpleRPC.queryCarSerial and cached until the brand changes; onCarModel then
 * opens whichever picker was asked for. Picker choices return through doPositiveClick, keyed by
 * the dialog tag. Saving sends the fields through mSimpleRPC.commitCar, and the onCommitCar
 * callback copies the saved values into the application and refreshes fuel and capacity.
 */
package com.renvodor.carservice.ui.personal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renvodor.RenvodorApplication;
import com.renvodor.adapter.TextWatcherAdapter;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.carservice.ui.widget.ActivityBrandList;
import com.renvodor.carservice.ui.widget.FragmentAlertArrayPicker;
import com.renvodor.carservice.ui.widget.FragmentAlertCarPicker;
import com.renvodor.carservice.ui.widget.FragmentAlertMessage;
import com.renvodor.common.CarModel;
import com.renvodor.common.CarTrim;
import com.renvodor.entity.Car;
import com.renvodor.util.StringUtil;

import java.util.Map;

/**
 * Every clickable row registers this fragment as its listener, so onClick chooses what to do from
 * the row's view id.
 */
public class FragmentSetCar extends CommonRPCFragment implements View.OnClickListener
{

    private View mBrandView;
    private View mModelView;
    private View mTrimView;
    private View mFuelView;
    private View mCapacityView;
    private View mCarNoView;
    private View mEngineNoView;
    private View mVINView;

    private TextView mBrandTextView;
    private TextView mModelTextView;
    private TextView mTrimTextView;
    private TextView mFuelTextView;
    private TextView mCapacityTextView;
    private TextView mCarNoTextView;
    private TextView mEngineNoTextView;
    private TextView mVINTextView;

    /**
     * The selected values start from the saved car in Car's static fields. They change only
     * through the pickers and the save callback, and the text views mirror them.
     */
    private String mFuelString = Car.mFuelType;
    private String mBrandString = Car.mBrand;
    private String mModelString = Car.mModel;
    private String mTrimString = Car.mTrim;

    /**
     * Holds the brand's model list from the last queryCarSerial reply. Null means it must be
     * fetched before a model or trim picker can open, and onActivityResult resets it when the
     * brand changes.
     */
    private CarModel mCarModel = null;
    /**
     * The trim chosen in the trim picker; save sends its trimId. It is cleared whenever the model
     * or brand changes, so a trim from an earlier model is not sent.
     */
    private CarTrim mCarTrim = null;

    /**
     * Tells onCarModel which picker the pending queryCarSerial reply should open: true for trims,
     * false for models.
     */
    private boolean isTrim;

    public static FragmentSetCar newInstance(String title)
    {
        FragmentSetCar f = new FragmentSetCar();
        f.setTitle(title);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Only the views are looked up here; listeners and initial text are set in
        // onActivityCreated, after this view exists.
        View v = inflater.inflate(R.layout.persional_setcar, container, false);
        mBrandView = v.findViewById(R.id.brandrow);
        mModelView = v.findViewById(R.id.modelrow);
        mTrimView = v.findViewById(R.id.trimrow);
        mFuelView = v.findViewById(R.id.fuelrow);
        mCapacityView = v.findViewById(R.id.capacityrow);
        mCarNoView = v.findViewById(R.id.carnorow);
        mEngineNoView = v.findViewById(R.id.enginenorow);
        mVINView = v.findViewById(R.id.vinrow);
        mBrandTextView = (TextView) v.findViewById(R.id.brand);
        mModelTextView = (TextView) v.findViewById(R.id.model);
        mTrimTextView = (TextView) v.findViewById(R.id.trim);
        mFuelTextView = (TextView) v.findViewById(R.id.fuel);
        mCapacityTextView = (TextView) v.findViewById(R.id.capacity);
        mCarNoTextView = (TextView) v.findViewById(R.id.carno);
        mEngineNoTextView = (TextView) v.findViewById(R.id.engineno);
        mVINTextView = (TextView) v.findViewById(R.id.vin);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Needed so that onCreateOptionsMenu is called and the save action appears.
        setHasOptionsMenu(true);

        mCapacityView.setOnClickListener(this);
        mCarNoView.setOnClickListener(this);
        mEngineNoView.setOnClickListener(this);
        mVINView.setOnClickListener(this);
        mBrandView.setOnClickListener(this);
        mModelView.setOnClickListener(this);
        mTrimView.setOnClickListener(this);
        mFuelView.setOnClickListener(this);
        mCapacityView.setOnClickListener(this);
        mCarNoView.setOnClickListener(this);
        mEngineNoView.setOnClickListener(this);
        mVINView.setOnClickListener(this);

        mBrandTextView.setText(mBrandString);
        mModelTextView.setText(mModelString);
        mTrimTextView.setText(mTrimString);
        mFuelTextView.setText(mFuelString);
        // Capacity is stored as a number and shown truncated to an int, so 55.8 is displayed as
        // "55".
        mCapacityTextView.setText(String.valueOf((int) Car.mCapacity));
        mCarNoTextView.setText(Car.mCarNo);
        mCarNoTextView.addTextChangedListener(new TextWatcherAdapter(4));
        mEngineNoTextView.setText(Car.mEngineNo);
        mVINTextView.setText(Car.mVIN);
        mVINTextView.addTextChangedListener(new TextWatcherAdapter(3));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The menu holds only this always-visible save action, which is why onOptionsItemSelected
        // does not check which item was chosen.
        menu.add("保存").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // When no trim has been picked, an empty trim id is sent with the edited fields. Fuel
        // comes from mFuelString rather than from the text view.
        String trimID = "";
        if (mCarTrim != null)
        {
            trimID = mCarTrim.trimId;
        }
        // The reply arrives asynchronously in onCommitCar; nothing local changes until then.
        mSimpleRPC.commitCar(mCarNoTextView.getText().toString(),
                mEngineNoTextView.getText().toString(), mVINTextView.getText()
                        .toString(), trimID, mFuelString, mCapacityTextView
                        .getText().toString());
        return true;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.brandrow:
        {
            // Uses request code 0. The chosen brand comes back in onActivityResult as the "brand"
            // extra.
            Intent i = new Intent(getActivity(), ActivityBrandList.class);
            startActivityForResult(i, 0);
        }
            break;
        case R.id.modelrow:
        {
            // Models are listed per brand, so with no brand the alert is shown and the switch is
            // left early.
            if (StringUtil.isEmpty(mBrandString))
            {

                FragmentAlertMessage.newInstance("请先设置品牌").show(
                        getSupportFragmentManager(), "alert");

                break;
            }
            // The first tap starts a fetch, and the picker opens later from onCarModel. Once the
            // list is cached, the picker opens at once.
            if (mCarModel == null)
            {
                isTrim = false;
                mSimpleRPC.queryCarSerial(mBrandString);
            } else
            {
                showSerial(mCarModel);
            }

        }
            break;
        case R.id.trimrow:
        {
            if (StringUtil.isEmpty(mBrandString))
            {
                FragmentAlertMessage.newInstance("请先设置品牌").show(
                        getSupportFragmentManager(), "alert");

                break;
            }
            // A trim picker needs both a brand and a model name, because showTrim passes
            // mModelString to the picker along with the model data.
            if (StringUtil.isEmpty(mModelString))
            {
                FragmentAlertMessage.newInstance("请先设置车型").show(
                        getSupportFragmentManager(), "alert");

                break;
            }
            if (mCarModel == null)
            {
                // Uses the same cached CarModel as the model row; isTrim makes onCarModel open the
                // trim picker instead.
                isTrim = true;
                mSimpleRPC.queryCarSerial(mBrandString);
            } else
            {
                showTrim(mCarModel);
            }

        }
            break;
        case R.id.fuelrow:
        {
            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
            // Only the leading grade number is stored. Picking index 1, "93(京92)", sets
            // mFuelString to "93".
            String[] items = new String[] { "90", "93(京92)", "97(京95)" };
            ab.setTitle("设置汽油号").setItems(items,
                    new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                            switch (which)
                            {
                            case 0:
                                mFuelString = "90";
                                break;
                            case 1:
                                mFuelString = "93";
                                break;
                            case 2:
                                mFuelString = "97";
                                break;

                            default:
                                break;
                            }
                            // Any other index keeps the previous grade, and the text is rewritten
                            // either way.
                            mFuelTextView.setText(mFuelString);
                        }
                    })
                    .setNegativeButton("取消",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which)
                                {
                                }
                            }).show();
        }
            break;
        case R.id.capacityrow:
        {
            // Tapping an editable row moves focus into its field and opens the soft keyboard. The
            // same steps repeat below for plate, engine number and VIN.
            mCapacityTextView.requestFocus();
            InputMethodManager imm = (InputMethodManager) mCapacityTextView
                    .getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mCapacityTextView, 0);
        }
            break;
        case R.id.carnorow:
        {
            mCarNoTextView.requestFocus();
            InputMethodManager imm = (InputMethodManager) mCarNoTextView
                    .getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mCarNoTextView, 0);
        }
            break;
        case R.id.enginenorow:
        {
            mEngineNoTextView.requestFocus();
            InputMethodManager imm = (InputMethodManager) mEngineNoTextView
                    .getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEngineNoTextView, 0);
        }
            break;
        case R.id.vinrow:
        {
            mVINTextView.requestFocus();
            InputMethodManager imm = (InputMethodManager) mVINTextView
                    .getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mVINTextView, 0);
        }
            break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result with non-null data is read as a brand pick, without checking requestCode or
        // resultCode. A result with no data changes nothing.
        if (data != null)
        {
            String s = data.getStringExtra("brand");
            // A different brand invalidates everything below it: model, trim and the cached
            // CarModel are cleared, so the next model tap fetches the new brand's list. Choosing
            // the same brand again keeps them.
            if (!s.equals(mBrandString))
            {
                mModelString = "";
                mModelTextView.setText(mModelString);
                mTrimString = "";
                mTrimTextView.setText(mTrimString);
                mCarTrim = null;
                mCarModel = null;
            }
            mBrandString = s;
            mBrandTextView.setText(mBrandString);
        }

    }

    @Override
    public void doPositiveClick(String tag, Bundle bundle)
    {
        // The tag is the one given when the picker was shown: "carmodel" from showSerial and
        // "cartrim" from showTrim.
        if (tag.equals("carmodel"))
        {
            mModelString = bundle.getString("text");
            mModelTextView.setText(mModelString);
            // A new model invalidates the previous trim, so the trim text and mCarTrim are
            // cleared. The cached CarModel stays because it covers the whole brand.
            mTrimString = "";
            mTrimTextView.setText(mTrimString);
            mCarTrim = null;
        } else if (tag.equals("cartrim"))
        {

            mCarTrim = (CarTrim) bundle.getSerializable("trim");
            if (mCarTrim != null)
            {
                // The trim label joins the model name from the picker with the trim name. The trim
                // also fills in fuel grade and tank capacity, overwriting earlier manual choices.
                mTrimString = bundle.getString("model") + " "
                        + mCarTrim.trimName;
                mTrimTextView.setText(mTrimString);
                mFuelString = mCarTrim.fuelType;
                mFuelTextView.setText(mFuelString);
                mCapacityTextView.setText(mCarTrim.fuelTankCapacity);
            }
        }
    }

    private void showSerial(CarModel carModel)
    {
        // Lists the cached model's serial names; the chosen name comes back in doPositiveClick
        // under "text".
        FragmentAlertArrayPicker fSerials = FragmentAlertArrayPicker
                .newInstance("选择车型车款", carModel.getSerialArray());
        fSerials.show(getSupportFragmentManager(), "carmodel");
    }

    private void showTrim(CarModel carModel)
    {
        // The picker gets the whole cached CarModel plus the current model name. Its result
        // carries the CarTrim under "trim" and a model name under "model".
        FragmentAlertCarPicker fTrims = FragmentAlertCarPicker.newInstance(
                "选择车型车款", mCarModel, mModelString);
        fTrims.show(getSupportFragmentManager(), "cartrim");
    }

    @Override
    public void onCommitCar(float displacement, float capacity, String fuelType,
            float fuelPrice, float mpg, Map<String, Object> event)
    {
        // Plate, engine number and VIN are read from the fields again at reply time. Fuel, price,
        // capacity, displacement and mpg come from the server reply, and brand, model and trim are
        // the displayed labels.
        RenvodorApplication.getInstance().commitCar(
                mCarNoTextView.getText().toString(),
                mEngineNoTextView.getText().toString(),
                mVINTextView.getText().toString(),
                mBrandTextView.getText().toString(),
                mModelTextView.getText().toString(),
                mTrimTextView.getText().toString(), fuelType, fuelPrice,
                capacity, displacement, mpg);
        // The server's fuel type and capacity replace what was shown, with capacity truncated to
        // an int as on start.
        mFuelString = fuelType;
        mFuelTextView.setText(mFuelString);
        this.mCapacityTextView.setText(String.valueOf((int) capacity));
        Toast.makeText(getActivity(), "车辆设置保存成功", Toast.LENGTH_LONG).show();
        checkEvent(event);
    }

    @Override
    public void onCarModel(CarModel carModel)
    {
        // Caching the list here lets later model or trim taps skip the fetch until the brand
        // changes.
        this.mCarModel = carModel;
        if (isTrim)
        {
            showTrim(mCarModel);
        } else
        {
            showSerial(mCarModel);
        }
    }

}
