/*
 * Shows one multimedia field of a record in a dialog, where the user can take a camera photo, pick
 * an image from the library or capture a signature, then keep the result or go back. The arguments
 * bundle supplies the field lists, the record identifiers and the index of the field being edited.
 * Camera and signature capture are handed to the host activity through its listener interfaces.
 * Library picks come back to onActivityResult, which writes a temporary uuid.png in the record's
 * media folder. "Use Photo" copies that file to a file named after the field and passes the
 * updated lists back through fieldBackClcik. While an image is shown it can be dragged and
 * pinch-zoomed through onTouch.
 */
package com.valvotec.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.valvotec.util.Field;
import com.valvotec.util.PermissionUtils;
import com.valvotec.util.SharedPrefUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Dialog fragment whose host activity must implement the four listener interfaces cast in
 * onAttach, and whose arguments must include "FIELDS-KEYS-MULTI" and "Index", because
 * onCreateDialog reads the selected field from them.
 */
public class PhotoFragmentTablet extends DialogFragment implements View.OnTouchListener {

    Dialog dialog;
    View view = null;
    Field obj;
    PhotoFragment.PhotoFragmentListner photoClick;
    LogEntryFragment.FieldClickInterface click;
    MultimediaFragmentTablet.MultimediaListener clickSig;
    FieldFragment.FieldListener fclick;
    ArrayList<Field> fields = new ArrayList<>();
    ArrayList<Field> fieldsmultimedia = new ArrayList<>();
    ArrayList<String> VehicleUUID = new ArrayList<>();
    String uuid = "", action = "", activity = "", exttype = "", ReturnActivity = "", linkuuid = "", LicensePlate = "", act = "";
    /**
     * index is kept as a string and parsed to an int each time it is used, so it must hold a valid
     * position in fieldsmultimedia; check decides whether the signature button replaces the camera
     * and library buttons.
     */
    String filepath, index, check;
    String attname;
    /**
     * Field value saved before a library pick points the field at the temporary file, so the back
     * button can restore it; null when nothing is pending.
     */
    String originalVal;
    String insUuid = "";
    /**
     * Compared against the result code, not the request code, in onActivityResult.
     */
    private static final int CAMERA_REQUEST = -1;
    /**
     * Request code for the library chooser; onActivityResult does not check it.
     */
    private static final int SELECT_PICTURE = 1;

    /**
     * Base media directory from the application; the per-record folder is built as filePath + uuid
     * with no separator added, so filePath must end with one.
     */
    String filePath = "";
    Field ObjFieldMedia = new Field();
    ImageView targetImage;
    Uri imageFileUri;
    /**
     * Last source the user chose; retake relaunches the camera only for "Camera" and opens the
     * library chooser for any other value.
     */
    private String mediaOption = "Camera";

    /**
     * Current transform applied to the image; savedMatrix is a snapshot taken when a gesture
     * starts, and each move rebuilds matrix from it rather than adding to it.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Gesture state from the constants above, changed only by onTouch.
     */
    int mode = NONE;

    // Remember some things for zooming
    PointF start = new PointF();
    /**
     * Midpoint between the two fingers when the pinch started; scaling is centred here for the
     * whole gesture.
     */
    PointF mid = new PointF();
    /**
     * Finger spacing at the start of the pinch, the divisor for every later scale factor.
     */
    float oldDist = 1f;

    /**
     * Returns a new fragment with no arguments; the caller must set the arguments bundle before
     * the dialog is created, or the lookup of the selected field cannot succeed.
     */
    public PhotoFragmentTablet newInstace() {
        PhotoFragmentTablet f = new PhotoFragmentTablet();
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("onStart ", "called");
        // Counter shared through GlobalData; onStop decrements it, so each visible instance adds
        // exactly one while it is started.
        GlobalData.appvisibility = GlobalData.appvisibility + 1;
    }

    public void onStop() {
        super.onStop();
        Log.d("onstop", "called");
        GlobalData.appvisibility = GlobalData.appvisibility - 1;

    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The same activity object is cast to all four listener types, so it must implement
            // every one of them; a failed cast is rethrown with a new message.
            click = (LogEntryFragment.FieldClickInterface) activity;
            fclick = (FieldFragment.FieldListener) activity;
            photoClick = (PhotoFragment.PhotoFragmentListner) activity;
            clickSig = (MultimediaFragmentTablet.MultimediaListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getContentView, called while the builder is set up, inflates the layout into view; every
        // findViewById below depends on that having run first.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        filePath = ((GlobalData) getActivity().getApplication()).getMultiMediaFilePath();

        // Pass null as the parent view because its going in the dialog layout
        builder.setView(getContentView());

        // Check if the fragment's arguments are valid.
        Bundle args = getArguments();
        // Without arguments the fields keep their empty defaults, and the selected-field lookup
        // after this block has nothing to read.
        if (args != null) {
            this.fields = args.getParcelableArrayList("FIELDS-KEYS");

            this.fieldsmultimedia = args.getParcelableArrayList("FIELDS-KEYS-MULTI");
            this.uuid = args.getString("uuid");
            this.action = args.getString("action");
            this.activity = args.getString("activity");
            this.exttype = args.getString("exttype");
            this.index = args.getString("Index");
            this.check = args.getString("Check");
            this.linkuuid = args.getString("LINK-UUID");
            this.ReturnActivity = args.getString("LINK-Activity");
            this.VehicleUUID = args.getStringArrayList("VEHICLE-UUID");
            // The inspection-failure keys are read only for that activity; for any other activity
            // insUuid, LicensePlate and act stay empty strings when they are passed to the
            // callbacks.
            if (activity.equals("IDDLInspectionFailure")) {
                this.insUuid = args.getString("INS-UUID");
                this.LicensePlate = args.getString("LICENSE-PLATE");
                this.act = args.getString("act");
            }

        }

        // The field being edited; its contentType decides below whether an image is loaded
        // ("image/jpg") or a fixed placeholder is shown ("pic").
        obj = this.fieldsmultimedia.get(Integer.parseInt(index));
        attname = obj.name;

        Button cameraButton = (Button) view.findViewById(R.id.camera);
        Button libraryButton = (Button) view.findViewById(R.id.library);
        Button signatureButton = (Button) view.findViewById(R.id.signature);

        // check from the arguments is honoured only for IDDLDriverInformation; any other activity
        // is forced to "1", and Load's "Received By" field is then forced to "0". For example,
        // Load with "Received By" ends with check "0", so only the signature button is shown.
        if (!activity.equals("IDDLDriverInformation")) {
            check = "1";
        }
        if (activity.equals("Load") && attname.equals("Received By")) {

            check = "0";

        }
        // In "view" mode the three source buttons are hidden but keep their space, so the layout
        // does not shift.
        if (action.equals("view")) {
            cameraButton.setVisibility(View.INVISIBLE);
            libraryButton.setVisibility(View.INVISIBLE);
            signatureButton.setVisibility(View.INVISIBLE);

        } else {

            if (activity.equals("IDDLDriverInformation") || !check.equals("1")) {

                if (check.equals("1")) {
                    signatureButton.setVisibility(View.GONE);
                } else {
                    signatureButton.setVisibility(View.VISIBLE);
                    cameraButton.setVisibility(View.GONE);
                    libraryButton.setVisibility(View.GONE);
                }

            } else {
                signatureButton.setVisibility(View.GONE);
            }

        }

        // A "true" ImageCaptured preference means a capture has just finished; it is removed right
        // away so it acts only once. The dialog then opens in review mode, with retake and use
        // shown and the source buttons hidden.
        String isTempFileExist = getSetting("ImageCaptured", "false");
        if (isTempFileExist.equals("true")) {
            removeSetting("ImageCaptured");
            Button retakeButton = (Button) view.findViewById(R.id.retake);
            Button useButton = (Button) view.findViewById(R.id.usePhoto);
            retakeButton.setVisibility(View.VISIBLE);
            useButton.setVisibility(View.VISIBLE);
            cameraButton.setVisibility(View.INVISIBLE);
            libraryButton.setVisibility(View.INVISIBLE);
            signatureButton.setVisibility(View.INVISIBLE);

        }
        // Image source order: the temporary uuid.png while reviewing a capture, then the saved
        // field-name png for an inspection failure being edited, otherwise the path stored in the
        // field. Each file path is used only when the record folder exists; an empty result falls
        // back to a placeholder in setImageFromObject.
        if (obj.contentType.equals("image/jpg")) {
            String filepath = "";
            if (isTempFileExist.equals("true")) {
                String path = filePath + uuid;
                File mediaStorage = new File(path);
                if (mediaStorage.exists()) {
                    File NewFile = new File(mediaStorage, uuid + ".png");
                    filepath = NewFile.toString();
                }
            }
            if (filepath.equals("")) {
                if (activity.equals("IDDLInspectionFailure") && action.equals("edit")) {
                    String path = filePath + uuid;
                    File mediaStorage = new File(path);
                    if (mediaStorage.exists()) {
                        File NewFile = new File(mediaStorage, obj.name + ".png");
                        filepath = NewFile.toString();
                    }

                } else {
                    filepath = obj.val;
                }
            }
            // targetImage is assigned only for "image/jpg" fields, so the touch listener at the
            // end of this method and onActivityResult's display both depend on that content type.
            this.targetImage = (ImageView) view.findViewById(R.id.targetimage);
            setImageFromObject(filepath);
        }
        if (obj.contentType.equals("pic")) {
            ImageView iv = (ImageView) view.findViewById(R.id.targetimage);

            if (activity.equals("Load")) {
                iv.setImageResource(R.drawable.equipments);
            } else if (activity.equals("Vehicle")) {
                iv.setImageResource(R.drawable.equipments);
            } else if (activity.equals("Expense")) {
                iv.setImageResource(R.drawable.money);
            }

        }
        // Back has two roles. In review mode, which is detected by the camera button being
        // INVISIBLE, it returns to source selection and restores the previous field value.
        // Otherwise it closes the dialog and reports the lists back to the host.
        view.findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Button retakeButton = (Button) view.findViewById(R.id.retake);
                Button useButton = (Button) view.findViewById(R.id.usePhoto);

                Button cameraButton = (Button) view.findViewById(R.id.camera);
                Button libraryButton = (Button) view.findViewById(R.id.library);
                Button signatureButton = (Button) view.findViewById(R.id.signature);
                if (action.equals("view")) {
                    dialog.dismiss();

                } else {
                    if (cameraButton.getVisibility() == View.INVISIBLE) {

                        retakeButton.setVisibility(View.INVISIBLE);
                        useButton.setVisibility(View.INVISIBLE);
                        cameraButton.setVisibility(View.VISIBLE);
                        libraryButton.setVisibility(View.VISIBLE);
                        // The signature button is brought back only for IDDLDriverInformation,
                        // even if it was shown before for other cases.
                        if (activity.equals("IDDLDriverInformation")) {
                            signatureButton.setVisibility(View.VISIBLE);
                        }
                        if (originalVal != null) {
                            obj.val = originalVal;
                            originalVal = null;
                        }
                        setImageFromObject(obj.val);

                    } else {
                        try {
                            // A field left with no value, null or blank after trimming, is removed
                            // from fieldsmultimedia before the lists are returned, so the host
                            // never receives an empty entry. A failure in the callback is logged
                            // and the dialog still closes.
                            if (obj.val == null || TextUtils.isEmpty(obj.val.trim())) {
                                fieldsmultimedia.remove(Integer.parseInt(index));
                            }
                            fclick.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, "", insUuid, act, LicensePlate, action);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                }
            }
        });

        view.findViewById(R.id.library).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mediaOption = "Library";
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The chooser result is delivered to this fragment's onActivityResult, not the
                // activity's.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
            }
        });
        view.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mediaOption = "Camera";
                // When the permission must first be requested, the dialog stays open and
                // onRequestPermissionsResult makes the same getCamera call once the permission is
                // granted.
                if (checkForPermission()) {
                    photoClick.getCamera(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, "", insUuid, act, LicensePlate, action, check);
                    dialog.dismiss();
                }
            }
        });

        view.findViewById(R.id.signature).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mediaOption = "Signature";
                clickSig.getSignature(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, "", insUuid, act, LicensePlate, action, check);
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.retake).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Retake repeats the last source. After "Library", and also after "Signature", it
                // opens the image chooser again instead of the camera.
                if (mediaOption.equals("Camera")) {
                    if (checkForPermission()) {
                        photoClick.getCamera(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, "", insUuid, act, LicensePlate, action, check);
                        dialog.dismiss();
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                }
            }
        });

        view.findViewById(R.id.usePhoto).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button can only be seen in "view" mode if something else made it visible, so
                // the mode is checked again and the dialog just closes.
                if (action.equals("view")) {
                    dialog.dismiss();
                    return;
                } else {
                    try {
                        // Promotes the temporary uuid.png to a permanent file named after the
                        // field and points the field at it. The preference flag keyed by uuid plus
                        // the field name is set before the file is checked, so it is set even when
                        // the folder is missing.
                        Field obj1 = fieldsmultimedia.get(Integer.parseInt(index));

                        String path = filePath + uuid;
                        File mediaStorage = new File(path);

                        // Remember in preferences that this field has a captured image
                        SharedPrefUtil.setBoolean(getContext(), (uuid + obj1.name), true);

                        if (mediaStorage.exists()) {
                            File NewFile = new File(mediaStorage, uuid + ".png");
                            File file = new File(NewFile.toString());

                            // The whole temporary file is read into one array sized from its
                            // length and written out unchanged, so the copy is byte-for-byte the
                            // same.
                            RandomAccessFile f = new RandomAccessFile(file, "r");
                            byte[] b = new byte[(int) f.length()];
                            f.read(b);
                            File nM = new File(path, obj1.name + ".png");
                            FileOutputStream imageOutFile = new FileOutputStream(nM);
                            imageOutFile.write(b);
                            imageOutFile.flush();
                            imageOutFile.close();
                            obj1.val = nM.toString();
                            // filelength is taken from the new file after the write, so it records
                            // the size that was actually saved.
                            obj1.filelength = nM.length();
                            fieldsmultimedia.set(Integer.parseInt(index), obj1);
                            // The temporary file is deleted only after the copy and the field
                            // update succeed; if an exception occurs it stays in place, and the
                            // callback below still sends the lists back.
                            if (file.exists()) file.delete();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    fclick.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, "", insUuid, act, LicensePlate, action);
                    dialog.dismiss();
                }
            }
        });

        // Drag and zoom are enabled only when an image view was bound for an "image/jpg" field.
        if (targetImage != null) targetImage.setOnTouchListener(this);

        dialog = builder.create();
        return dialog;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, so any result carrying this code runs the code below,
        // including the library pick.
        if (resultCode == CAMERA_REQUEST) {

            // Switches the dialog into review mode, with retake and use shown and the source
            // buttons hidden, the same state that onCreateDialog sets from the ImageCaptured
            // preference.
            Button retakeButton = (Button) view.findViewById(R.id.retake);
            Button useButton = (Button) view.findViewById(R.id.usePhoto);
            retakeButton.setVisibility(View.VISIBLE);
            useButton.setVisibility(View.VISIBLE);
            Button cameraButton = (Button) view.findViewById(R.id.camera);
            Button libraryButton = (Button) view.findViewById(R.id.library);
            Button signatureButton = (Button) view.findViewById(R.id.signature);
            cameraButton.setVisibility(View.INVISIBLE);
            libraryButton.setVisibility(View.INVISIBLE);
            signatureButton.setVisibility(View.INVISIBLE);

            Intent intent2 = new Intent();
            intent2.putParcelableArrayListExtra("FIELDS-KEYS", this.fields);
            intent2.putParcelableArrayListExtra("FIELDS-KEYS-MULTI", this.fieldsmultimedia);
            intent2.putExtra("Index", index);
            intent2.putExtra("uuid", uuid);
            intent2.putExtra("action", action);
            intent2.putExtra("activity", activity);
            intent2.putExtra("exttype", exttype);
            intent2.putExtra("LINK-Activity", ReturnActivity);
            intent2.putExtra("LINK-UUID", linkuuid);
            intent2.putStringArrayListExtra("VEHICLE-UUID", VehicleUUID);
            if (activity.equals("IDDLInspectionFailure")) {
                intent2.putExtra("INS-UUID", insUuid);
                intent2.putExtra("act", act);
                intent2.putExtra("LICENSE-PLATE", LicensePlate);
            }

            // After a library pick the retake button reopens the chooser, so its label reads
            // "Reselect".
            if (mediaOption.equals("Library")) {
                retakeButton.setText("Reselect");
            }
            // The picked image is decoded once for display and recompressed to uuid.png. The field
            // value points at that temporary file until "Use Photo" copies it or back restores the
            // previous value. PNG is lossless, so
            // the quality value 90 has no effect.
            Uri imageUri = data.getData();
            try {
                // The picked image is decoded at full size from the content resolver, and the same
                // bitmap is both shown and written to the temporary file.
                Bitmap bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(imageUri));
                targetImage.setImageBitmap(bitmap);

                Field mediaField = this.fieldsmultimedia.get(Integer.parseInt(this.index));
                String path = filePath + uuid;
                File mediaStorage = new File(path);
                if (!mediaStorage.exists()) {
                    mediaStorage.mkdirs();
                }
                File mediaFile = new File(mediaStorage, uuid + ".png");
                // originalVal is captured only when the field does not already point at the
                // temporary file, so several picks in a row keep the value from before the first
                // pick.
                if (!mediaFile.toString().equals(mediaField.val)) {
                    originalVal = mediaField.val;
                }
                mediaField.val = mediaFile.toString();

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(mediaFile);
                    // Save the picked image as a temporary PNG
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private View getContentView() {
        // Inflated without a parent; the builder supplies the dialog container.
        view = getActivity().getLayoutInflater().inflate(R.layout.photo, null);
        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        view.setScaleType(ImageView.ScaleType.MATRIX);
        float scale;

        // Masking removes the pointer-index bits, so second-finger events match
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP whichever pointer caused them.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:   //first finger down only
                // Each gesture starts from a snapshot of the current matrix, so moves are measured
                // from the touch-down point rather than added up frame by frame.
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;

            case MotionEvent.ACTION_UP: //first finger lifted

            // Both lifts fall through to end the gesture; after a pinch the remaining finger does
            // not drag until a new touch-down.
            case MotionEvent.ACTION_POINTER_UP: //second finger lifted

                mode = NONE;
                break;

            case MotionEvent.ACTION_POINTER_DOWN: //first and second finger down

                // Pinches closer than 5 pixels are ignored, which keeps a tiny oldDist from
                // producing huge scale factors.
                oldDist = spacing(event);
                if (oldDist > 5f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                break;

            case MotionEvent.ACTION_MOVE:

                if (mode == DRAG) { //movement of first finger
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                } else if (mode == ZOOM) { //pinch zooming
                    float newDist = spacing(event);
                    if (newDist > 5f) {
                        matrix.set(savedMatrix);
                        // Scale is relative to the starting spacing; for example, with oldDist 100
                        // and newDist 150 the image is scaled by 1.5 about mid.
                        scale = newDist / oldDist;
                        matrix.postScale(scale, scale, mid.x, mid.y);
                    }
                }
                break;
        }

        view.setImageMatrix(matrix);
        // Returning true consumes the event, so the view keeps receiving the later move and up
        // events of the gesture.
        return true;
    }

    /**
     * Straight-line distance between pointers 0 and 1; for example, fingers at (0,0) and (30,40)
     * give 50. The event must hold at least two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the average of the two pointer positions into point; for example, (0,0) and (30,40)
     * give (15,20).
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Decodes a reduced copy of the image. The first pass reads only the bounds, then the sample
     * size doubles while both halved sides stay at least 200. For example, 1600x1200 gives 800x600
     * and then 400x300 with scale 4; the next halving would make the height 150, so it stops
     * there. Returns null if the file cannot be opened.
     */
    protected Bitmap decodeFile(File f) {
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            //The new size we want to scale to
            final int REQUIRED_SIZE = 200;
            //Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {
        }
        return null;
    }

    /**
     * Reads a string from the "IDDLPref" preferences; when the fragment has no activity, or
     * reading fails, it returns an empty string rather than defaultVal.
     */
    private String getSetting(String key, String defaultVal) {
        String value = "";
        try {
            if (this.getActivity() != null) {
                SharedPreferences sharedpreferences = this.getActivity().getSharedPreferences("IDDLPref", Context.MODE_PRIVATE);
                value = sharedpreferences.getString(key, defaultVal);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return value;
    }

    /**
     * commit writes the removal synchronously, so a later read in the same flow already sees the
     * key gone.
     */
    private void removeSetting(String key) {
        try {
            SharedPreferences sharedPrefrences = getActivity().getSharedPreferences("IDDLPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editSettings = sharedPrefrences.edit();
            editSettings.remove(key);
            editSettings.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the temporary uuid.png from the record folder if both the folder and the file exist;
     * errors are only logged.
     */
    private void deleteTempImage() {
        try {
            String path = filePath + uuid;
            File mediaStorage = new File(path);

            if (mediaStorage.exists()) {
                File NewFile = new File(mediaStorage, uuid + ".png");
                File file = new File(NewFile.toString());

                if (file.exists())
                    file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An empty or null path shows a placeholder chosen by activity; other activities leave the
     * image unchanged. Otherwise the file is decoded at full size, and a missing file is logged
     * without changing the image.
     */
    private void setImageFromObject(String filepath) {
        try {
            if (filepath == null || filepath.equals("")) {
                if (activity.equals("Load")) {
                    this.targetImage.setImageResource(R.drawable.equipments);
                } else if (activity.equals("Vehicle")) {
                    this.targetImage.setImageResource(R.drawable.equipments);
                } else if (activity.equals("Expense")) {
                    this.targetImage.setImageResource(R.drawable.money);
                } else if (activity.equals("Contact")) {
                    this.targetImage.setImageResource(R.drawable.contactimage);
                }
            } else {
                File mediaStorage = new File(filepath);

                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(mediaStorage));
                    this.targetImage.setImageBitmap(bitmap);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Requests the camera permission if needed; returns true when it can be used right away
    private boolean checkForPermission() {
        if (PermissionUtils.shouldAskForPermission(getActivity(), Manifest.permission.CAMERA)) {
            String[] permissions = null;
            permissions = new String[]{Manifest.permission.CAMERA};
            int requestcode = PermissionUtils.CAMERA_PERMISSION_REQUEST_CODE;


            requestPermissions(permissions, requestcode);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {

            // This value must match the request code CAMERA_PERMISSION_REQUEST_CODE used in checkForPermission.
            case PermissionUtils.CAMERA_PERMISSION_REQUEST_CODE:
                // The grant path makes the same getCamera call as the camera button and closes the
                // dialog; a denial only shows a toast and the dialog stays open.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    photoClick.getCamera(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, ReturnActivity, index, exttype, "", insUuid, act, LicensePlate, action,check);
                    dialog.dismiss();

                    //Permission granted

                } else {
                    //Permission Denied
                    Toast.makeText(getContext(), "Camera Permission Denied", Toast.LENGTH_SHORT).show();
                }


        }
    }
}
