/*
 * Connects device cameras, opened through the legacy android.hardware.Camera API, to output
 * channels that the NuboClientActivity looks up by process and camera id. Construction reads every
 * camera's info and flattened parameters into cameraInfos. Open cameras are then tracked in the
 * sessions map, keyed by camera hash: the control methods wait on it, and the shared
 * CameraCallbacks search it by Camera reference. Each callback turns a camera event or preview
 * frame into a sendCmd on the session's channel. Separately, static helpers rewrite a JPEG file in
 * place to bake in its rotation or shrink it. sendCameraIntent launches the system capture
 * activity after a camera permission check, and uploadPicture delivers a captured file over the
 * channel or through an HTTP UploadTask.
 */
package app.camera;

import app.session.MgmtUrls;
import app.session.NuboParams;
import app.session.UploadTask;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.SparseArray;

import androidx.core.content.FileProvider;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.taldalio.api.ClientApp;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

public class CameraManager{
    public final String pictureDir;
    /**
     * Used by every callback and by uploadPicture to find the channel for a process and camera id;
     * nothing here checks it for null before use.
     */
    public NuboClientActivity activity;
    /**
     * Path of the last captured media file.
     */
    public String capturePath = null;

    /**
     * The constant neededCameraFeatures.
     */
    public static final String[] mNeededCameraFeatures =
            new String[]{
                    "android.hardware.camera",
                    "android.hardware.camera.autofocus",
                    "android.hardware.camera.any",
                    "android.hardware.camera.flash",
                    "android.hardware.camera.front",
            };

    /**
     * Falls back to tmp.jpg in the shared public Pictures directory until sendCameraIntent has
     * stored a path, which instead lies under the activity's app-specific external Pictures
     * directory, so the two can name different files with the same leaf name.
     */
    public String getCapturePath(){
        if(capturePath == null)
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    +
                    File.separator
                    +
                    "tmp.jpg";
        return capturePath;
    }

    /**
     * Read once when the class is initialized, so later changes to ClientApp.photoCompression are
     * not seen; fixBitmapOrientation is its only user in this class, since decreaseBitmapSize and
     * onPreviewFrame use a fixed quality of 100.
     */
    public static final int jpegQuality = ClientApp.photoCompression;

    /**
     * Rewrites the JPEG at fileName in place so its pixels are upright. It reads the EXIF
     * orientation, decodes the file, rotates by 90, 180 or 270 degrees to match, and recompresses
     * over the same path. A missing file is left alone, and only the IOException from the
     * ExifInterface constructor escapes to the caller; later read and write errors are logged.
     */
    static public void fixBitmapOrientation(Context context, String fileName) throws IOException {
        File file = new File(fileName);
        if (!file.exists()) {
            return;
        }
        ExifInterface exif = new ExifInterface(fileName);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // The full-size image is decoded in one go, so a large photo can raise OutOfMemoryError;
        // that case is caught and ends the method with nothing written and nothing deleted.
        Uri uri = Uri.fromFile(file);
        Bitmap bitmap = null;
        try {
            InputStream is;
            ContentResolver cr = context.getContentResolver();
            is = cr.openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            return;
        } catch (FileNotFoundException e) {
            // A failed open leaves bitmap null, so the check below then deletes the file.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Covers both undecodable data and a failed open or read; either way the file is deleted,
        // so callers must not expect it to exist after this returns.
        if(bitmap == null){
            Log.e("nubo.CameraManager", "IMAGES_ONLINE/IMAGES_OFFLINE. fixBitmapOrientationAndCompress. failed to decode file. delete file path: " + file.getAbsolutePath());
            file.delete();
            return;
        }

        // Only the four plain orientation values are mapped; mirrored or transposed tags fall into
        // default and get no rotation. Example: ORIENTATION_ROTATE_90 adds a 90-degree rotation,
        // turning a 4000x3000 bitmap into 3000x4000.
        Matrix matrix = new Matrix();
        switch(orientation){
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                break;
        }

        Bitmap resultBitmap;
        try {
            // With ORIENTATION_NORMAL the matrix is identity and the pixels are unchanged, but the
            // file is still recompressed below at jpegQuality.
            resultBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        catch (OutOfMemoryError error){
            Log.e("nubo.CameraManager", "fixBitmapOrientationAndCompress create bitmap error", error);
            return;
        }

        // dstFile names the same path as the source, so the rotated image replaces the original;
        // Bitmap.compress writes pixels only, so the old EXIF orientation tag does not survive and
        // the rotation lives in the pixels.
        File dstFile = new File(file.getPath());

        try {
            // Opening a FileOutputStream empties the existing file at once, so a failure during
            // compress or flush leaves the file truncated rather than as it was.
            FileOutputStream fos = new FileOutputStream(dstFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            resultBitmap.compress(CompressFormat.JPEG, jpegQuality, bos);
            bos.flush();
            bos.close();
        }
        catch (FileNotFoundException e) {
            Log.e("nubo.CameraManager", "fixBitmapOrientationAndCompress error", e);
        }
        catch (IOException e) {
            Log.e("nubo.CameraManager", "fixBitmapOrientationAndCompress error", e);
        }
        finally{
            if(resultBitmap != null)
                resultBitmap.recycle();
        }

    }

    /**
     * The type Camera session.
     */
    public class CameraSession{
        /**
         * The Active.
         */
        public boolean active = false;
        /**
         * The Camera.
         */
        public final Camera camera;
        /**
         * The Camera id.
         */
        public final int cameraId;
        /**
         * The process.
         */
        public final int process;
        /**
         * The Hash.
         */
        public final int hash;
        /**
         * The texture.
         */
        public SurfaceTexture texture;
        /**
         * The Buffer.
         */
        public int[] frameBuffer;

        /**
         * Instantiates a new Camera session.
         *
         * @param process the process
         * @param camera  the camera
         * @param cameraId the camera id
         * @param hash the camera hash
         */
        public CameraSession(int process, Camera camera, int cameraId, int hash){
            // Binds one opened Camera to the process that owns it, its device camera index and the
            // hash used to look it up in sessions; process and hash address every message sent for
            // this camera, and cameraId selects its channel.
            this.process = process;
            this.camera = camera;
            this.cameraId = cameraId;
            this.hash = hash;
        }
    }

    /**
     * Camera info and flattened camera parameters.
     */
    public class CameraInfoHolder {
        /**
         * The Info.
         */
        public Camera.CameraInfo info = new Camera.CameraInfo();

        /**
         * The Parameters.
         */
        public String parameters;
    }
    public CameraInfoHolder[] newCameraInfoArray(){
        // Returns eleven null slots; unlike populateDeviceCamerasInfo it neither sizes the array
        // by the device's camera count nor fills it.
        return new CameraInfoHolder[11];
    }

    /**
     * One listener object serves every session; each callback recovers its session by comparing
     * the Camera reference in findSession.
     */
    public final CameraCallbacks callbacks;

    public static CameraManager instance = null;

    /**
     * The constant cameraInfos.
     */
    public CameraInfoHolder[] cameraInfos;
    /**
     * Set true only when the whole describe loop finishes without a RuntimeException escaping it;
     * the fallback parameter strings still count as success.
     */
    public boolean initialized;
    /**
     * Keyed by camera hash: waitForSession and uploadPicture look up by that key, and
     * releaseCameras removes by it.
     */
    public SparseArray<CameraSession> sessions;

    /**
     * populateDeviceCamerasInfo runs last and briefly opens each camera, so a camera held
     * elsewhere at construction time is described by the fixed fallback parameters instead of its
     * real ones.
     */
    public CameraManager(final String pictureDir, NuboClientActivity activity){
        cameraInfos = null;
        initialized = false;
        sessions = new SparseArray<>();
        this.pictureDir = pictureDir;
        callbacks = new CameraCallbacks();
        this.activity = activity;
        populateDeviceCamerasInfo();
    }

    /**
     * Gets camera infos.
     *
     * @return the camera infos
     */
    public CameraInfoHolder[] getCameraInfos(){
        return cameraInfos;
    }

    /**
     * Is initialized boolean.
     *
     * @return the boolean
     */
    public boolean isInitialized(){
        return initialized;
    }

    /**
     * Populate device cameras info.
     */
    public void populateDeviceCamerasInfo(){
        // Rebuilds cameraInfos from scratch with one CameraInfoHolder per index up to
        // Camera.getNumberOfCameras(); with zero cameras the loop does nothing and initialized
        // still becomes true.
        int numberOfCameras = Camera.getNumberOfCameras();
        Log.d("nubo.CameraManager", "populateDeviceCamerasInfo. numberOfCameras: " + numberOfCameras);
        cameraInfos = new CameraInfoHolder[numberOfCameras];
        try{
            for(int i = 0; i < cameraInfos.length; i++){
                cameraInfos[i] = new CameraInfoHolder();
                Camera.getCameraInfo(i, cameraInfos[i].info);
                try{
                    // The camera is opened only to read its flattened parameter string and is
                    // released at once. If open or getParameters throws, a fixed string is used
                    // instead, chosen by facing alone: CAMERA_FACING_BACK gets the first, any
                    // other facing the second. Example: two cameras with index 1 busy give index 0
                    // real parameters and index 1 the second string, and initialized still ends
                    // true.
                    Camera camera = Camera.open(i);
                    Camera.Parameters cameraParameters = camera.getParameters();
                    cameraInfos[i].parameters = cameraParameters.flatten();
                    camera.release();
                }
                catch(RuntimeException e){
                    Log.e("nubo.CameraManager", "Generate fake camera parameters for camera " + i + ", facing: " + cameraInfos[i].info.facing);
                    if(cameraInfos[i].info.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
                        cameraInfos[i].parameters = "3dnr=false;Infinity=Infinity;antibanding=50hz;antibanding-values=auto,50hz;auto-exposure-lock-supported=true;auto-whitebalance-lock-supported=true;best-capture=0;brightness=0;brightness-max=2;brightness-min=-2;burst-capture=0;constant-growth-rate-zoom-supported=true;contrast=auto;drc=false;dual_mode=-1;dualrecording-hint=-1;dynamic-range-control=off;effect=none;effect-values=none;effectrecording-hint=0;exposure-compensation=0;exposure-compensation-step=0.1;fast-fps-mode=-1;flash-mode=off;flash-mode-values=off,auto,on,torch;fnumber-value-denominator=10;fnumber-value-numerator=19;focal-length=4.30;focallength-35mm-value=28;focallength-value-denominator=100;focallength-value-numerator=430;focus-areas=(0,0,0,0,0);focus-distance=-1;focus-distances=0.10,1.20,Infinity;focus-mode=auto;focus-mode-values=auto,infinity,macro,continuous-video,continuous-picture;hdr-mode=0;horizontal-view-angle=68.0532;hue=0;hue-max=2;hue-min=-2;imageuniqueid-value=0;intelligent-mode=-1;iso=auto;iso-values=auto,100,200,400,800;jpeg-quality=96;jpeg-thumbnail-height=384;jpeg-thumbnail-quality=100;jpeg-thumbnail-size-values=512x384,512x288,384x384,0x0;jpeg-thumbnail-width=512;llv_mode=0;max-exposure-compensation=20;max-num-detected-faces-hw=16;max-num-detected-faces-sw=0;max-num-focus-areas=1;max-num-metering-areas=0;max-zoom=99;maxaperture-value-denominator=100;maxaperture-value-numerator=185;metering=center;metering-areas=;metering-values=matrix,center,spot;min-exposure-compensation=-20;odc=false;ois=still;ois-supported=true;phase-af=off;phase-af-values=off,on;picture-format=jpeg;picture-format-values=jpeg;picture-size=5312x2988;picture-size-values=5312x2988,3984x2988,3264x2448,3264x1836,2976x2976,2048x1152,1920x1080,1280x720,960x720,640x480;preferred-preview-size-for-video=1920x1080;preview-format=yuv420sp;preview-format-values=yuv420sp,yuv420p;preview-fps-range=15000,30000;preview-fps-range-values=(15000,15000),(24000,24000),(15000,30000),(30000,30000);preview-frame-rate=30;preview-frame-rate-values=15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30;preview-size=1920x1080;preview-size-values=1920x1080,1440x1080,1088x1088,1280x720,1056x704,1024x768,960x720,800x450,720x720,720x480,640x480,352x288,320x240,256x144,176x144;quick-shot=0;rotation=0;rt-hdr=off;rt-hdr-values=off,on;saturation=0;saturation-max=2;saturation-min=-2;scene-mode=auto;scene-mode-values=auto,hdr;sharpness=0;sharpness-max=2;sharpness-min=-2;smooth-zoom-supported=false;vertical-view-angle=41;video-frame-format=nv21;video-size=1920x1080;video-size-values=1920x1080,1440x1080,1088x1088,1280x720,960x720,800x450,720x480,640x480,480x320,352x288,320x240,256x144,176x144;video-snapshot-supported=true;video-stabilization-supported=false;vrmode-supported=true;wb-level=-1;wdr=0;whitebalance=auto;whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight;zoom=0;zoom-ratios=100,102,104,106,108,111,113,115,118,120,123,125,128,131,134,137,139,142,145,149,152,155,158,162,165,169,172,176,180,183,187,191,195,200,204,208,213,217,222,226,231,236,241,246,251,257,262,268,274,279,285,291,298,304,310,317,324,331,338,345,352,360,367,375,383,391,400,408,417,426,435,444,453,463,473,483,493,503,514,525,536,548,559,571,583,596,608,621,634,648,662,676,690,705,720,735,751,767,783,800;zoom-supported=true";
                    }
                    else{
                        cameraInfos[i].parameters = "3dnr=false;Infinity=Infinity;antibanding=50hz;antibanding-values=auto,50hz;auto-exposure-lock-supported=true;auto-whitebalance-lock-supported=true;best-capture=0;brightness=0;brightness-max=2;brightness-min=-2;burst-capture=0;constant-growth-rate-zoom-supported=true;contrast=auto;drc=false;dual_mode=-1;dualrecording-hint=-1;dynamic-range-control=off;effect=none;effect-values=none;effectrecording-hint=0;exposure-compensation=0;exposure-compensation-step=0.1;flash-mode=off;flash-mode-values=off;fnumber-value-denominator=10;fnumber-value-numerator=19;focal-length=2.20;focallength-35mm-value=22;focallength-value-denominator=100;focallength-value-numerator=220;focus-distance=-1;focus-distances=0.20,0.25,Infinity;focus-mode=fixed;focus-mode-values=fixed,infinity;hdr-mode=0;horizontal-view-angle=77;hue=0;hue-max=2;hue-min=-2;imageuniqueid-value=0;intelligent-mode=-1;iso=auto;iso-values=auto,100,200,400,800;jpeg-quality=96;jpeg-thumbnail-height=384;jpeg-thumbnail-quality=100;jpeg-thumbnail-size-values=512x384,512x288,384x384,320x240,0x0;jpeg-thumbnail-width=512;llv_mode=0;max-exposure-compensation=20;max-num-detected-faces-hw=16;max-num-detected-faces-sw=0;max-num-focus-areas=0;max-num-metering-areas=0;max-zoom=30;maxaperture-value-denominator=1000;maxaperture-value-numerator=1900;metering=center;metering-areas=;metering-values=matrix,center,spot;min-exposure-compensation=-20;odc=false;ois=still;ois-supported=true;phase-af=off;phase-af-values=off,on;picture-format=jpeg;picture-format-values=jpeg;picture-size=2592x1458;picture-size-values=2592x1458,2592x1944,2560x1440,2048x1536,1936x1936,1920x1440,1920x1080,1440x1440,1280x720,960x720,640x480;preferred-preview-size-for-video=1920x1080;preview-format=yuv420sp;preview-format-values=yuv420sp,yuv420p;preview-fps-range=15000,30000;preview-fps-range-values=(15000,15000),(24000,24000),(15000,30000),(30000,30000);preview-frame-rate=30;preview-frame-rate-values=15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30;preview-size=1920x1080;preview-size-values=1920x1080,1440x1080,1072x1072,1280x720,1056x704,960x720,800x450,736x736,720x480,640x480,352x288,320x240,256x144,176x144;quick-shot=0;rotation=0;rt-hdr=off;rt-hdr-values=off,on;saturation=0;saturation-max=2;saturation-min=-2;scene-mode=auto;scene-mode-values=auto,action,portrait,landscape,night,night-portrait,theatre,beach,snow,sunset,steadyphoto,fireworks,sports,party,candlelight;sharpness=0;sharpness-max=2;sharpness-min=-2;smooth-zoom-supported=false;vertical-view-angle=61;video-frame-format=yuv420sp;video-size=1920x1080;video-size-values=1920x1080,1440x1080,1280x720,960x720,800x450,720x480,640x480,480x320,352x288,320x240,256x144,176x144;video-snapshot-supported=true;video-stabilization-supported=false;vrmode-supported=true;wb-level=-1;wdr=0;whitebalance=auto;whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight;zoom=0;zoom-ratios=100,104,109,114,120,125,131,138,144,151,158,166,174,182,190,200,209,219,229,240,251,263,276,289,303,317,332,348,364,381,400;zoom-supported=true";
                    }
                }
            }
            initialized = true;
        }
        catch(RuntimeException e){
            Log.e("nubo.CameraManager", "populateDeviceCamerasInfo. Error", e);
            // A RuntimeException from Camera.getCameraInfo is not caught per camera, so it
            // discards every entry gathered so far. initialized is not reset here, so it keeps any
            // true value from an earlier call.
            cameraInfos = new CameraInfoHolder[0];
        }
        Log.d("nubo.CameraManager", "populateDeviceCamerasInfo. mInitialized: " + initialized);
    }

    /**
     * The type Camera callbacks.
     */
    public final class CameraCallbacks implements Camera.PreviewCallback, Camera.ErrorCallback,
            Camera.FaceDetectionListener, Camera.OnZoomChangeListener, Camera.AutoFocusMoveCallback, Camera.AutoFocusCallback {

        @Override
        public void onAutoFocus(boolean success, Camera camera){
            // The reply to setAutoFocus with enable true: sends command 63 with sub-code 4 and the
            // success flag. As in every callback here, a camera with no session is ignored
            // silently, while a session whose channel (looked up with the constant 3 and its
            // cameraId) is missing is logged and the event dropped.
            CameraSession session = findSession(camera);
            if(session != null){
                Log.d("nubo.CameraManager", "onAutoFocus. success: " + success + ", process: " + session.process);
                NuboClientActivity.Channel channel = activity.findChannel(session.process, 3, session.cameraId);
                if(channel == null){
                    Log.e("nubo.CameraManager", "onAutoFocus. Channel not found for process: " + session.process
                            + ", cameraId: " + session.cameraId);
                    return;
                }
                channel.outStream.sendCmd((byte) 63, session.process,
                        session.hash, 4, success);
            }
        }

        @Override
        public void onAutoFocusMoving(boolean start, Camera camera){
            // Fires only while setAutoFocusMoveEnabled has registered callbacks; start is true
            // when focus motion begins and false when it ends, sent under sub-code 3.
            CameraSession session = findSession(camera);
            if(session != null){
                Log.d("nubo.CameraManager", "onAutoFocusMoving. start: " + start + ", process: " + session.process);
                NuboClientActivity.Channel channel = activity.findChannel(session.process, 3, session.cameraId);
                if(channel == null){
                    Log.e("nubo.CameraManager", "onAutoFocusMoving. Channel not found for process: " + session.process
                            + ", cameraId: " + session.cameraId);
                    return;
                }
                channel.outStream.sendCmd((byte) 63, session.process,
                        session.hash, 3, start);
            }
        }

        @Override
        public void onError(int error, Camera camera){
            // Forwards the camera's error code under sub-code 1 without releasing the camera or
            // removing its session; that is left to releaseCameras.
            CameraSession session = findSession(camera);
            if(session != null){
                Log.d("nubo.CameraManager", "onError. camera found. error: " + error + ", process: " + session.process);
                NuboClientActivity.Channel channel = activity.findChannel(session.process, 3, session.cameraId);
                if(channel == null){
                    Log.e("nubo.CameraManager", "onError. Channel not found for process: " + session.process
                            + ", cameraId: " + session.cameraId);
                    return;
                }
                channel.outStream.sendCmd((byte) 63, session.process,
                        session.hash, 1, error);
            }
        }

        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera){
            // Flattens the face array into a Bundle with a faces count and one face_N sub-bundle
            // per index. Rect, eye and mouth keys are written only when non-null, so the receiver
            // must treat them as optional; score and id are always present. Example: two faces,
            // the second without landmarks, give faces=2, face_0 with every key, and face_1 with
            // rect, score and id only.
            CameraSession session = findSession(camera);
            if(session != null){
                Bundle bundle = new Bundle();
                bundle.putInt("faces", faces.length);
                for(int i = 0; i < faces.length; i++){
                    Bundle faceBundle = new Bundle();
                    if(faces[i].rect != null){
                        faceBundle.putInt("rect.left", faces[i].rect.left);
                        faceBundle.putInt("rect.top", faces[i].rect.top);
                        faceBundle.putInt("rect.right", faces[i].rect.right);
                        faceBundle.putInt("rect.bottom", faces[i].rect.bottom);
                    }
                    faceBundle.putInt("score", faces[i].score);
                    faceBundle.putInt("id", faces[i].id);
                    if(faces[i].leftEye != null){
                        faceBundle.putInt("leftEye.x", faces[i].leftEye.x);
                        faceBundle.putInt("leftEye.y", faces[i].leftEye.y);
                    }
                    if(faces[i].rightEye != null){
                        faceBundle.putInt("rightEye.x", faces[i].rightEye.x);
                        faceBundle.putInt("rightEye.y", faces[i].rightEye.y);
                    }
                    if(faces[i].mouth != null){
                        faceBundle.putInt("mouth.x", faces[i].mouth.x);
                        faceBundle.putInt("mouth.y", faces[i].mouth.y);
                    }
                    bundle.putBundle("face_" + i, faceBundle);
                }
                NuboClientActivity.Channel channel = activity.findChannel(session.process, 3, session.cameraId);
                if(channel == null){
                    Log.e("nubo.CameraManager", "onFaceDetection. Channel not found for process: " + session.process
                            + ", cameraId: " + session.cameraId);
                    return;
                }
                channel.outStream.sendCmd((byte) 63, session.process,
                        session.hash, 5, bundle);
            }
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera){

            Log.e("nubo.CameraManager", "onPreviewFrame. data length: " + data.length);

            // Each preview frame is re-encoded as a full-frame JPEG and sent as command 62 with
            // the session hash. Any exception, including from getParameters, which is called three
            // times per frame, is logged, and that frame is skipped.
            try{
                CameraSession session = findSession(camera);

                if(session != null){

                    int hash = session.hash;

                    Log.e("nubo.CameraManager", "onPreviewFrame. camera found. foundHash: " + hash + ", process: " + session.process + " previewFormat: " + camera.getParameters().getPreviewFormat());

                    Camera.Size previewSize = camera.getParameters().getPreviewSize();
                    // YuvImage accepts only NV21 and YUY2; any other preview format throws
                    // IllegalArgumentException, which the catch below logs, so no frame is sent.
                    // Null strides let YuvImage derive them from the width.
                    YuvImage image = new YuvImage(data, camera.getParameters().getPreviewFormat(),
                            previewSize.width, previewSize.height, null);

                    // The rectangle spans the whole preview, e.g. 1920x1080 gives
                    // Rect(0,0,1920,1080), so nothing is cropped.
                    Rect imageSize = new Rect(0, 0, previewSize.width, previewSize.height);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // Quality is fixed at 100 here, independent of jpegQuality.
                    image.compressToJpeg(imageSize, 100, baos);

                    byte[] jpegByteArray = baos.toByteArray();

                    Log.e("nubo.CameraManager", "onPreviewFrame. jpegBytes: " + jpegByteArray.length);

                    NuboClientActivity.Channel channel = activity.findChannel(session.process, 3, session.cameraId);
                    if(channel == null){
                        Log.e("nubo.CameraManager", "onPreviewFrame. Channel not found for process: " + session.process
                                + ", cameraId: " + session.cameraId);
                        return;
                    }
                    channel.outStream.sendCmd((byte) 62, session.process,
                            hash, jpegByteArray);
                }
            } catch (Exception e) {
                Log.e("nubo.CameraManager", "Error in onPreviewFrame", e);
            }
        }

        @Override
        public void onZoomChange(int zoomValue, boolean stopped, Camera camera){
            // The only callback that sends two values, the zoom index and the stopped flag, both
            // under sub-code 2.
            CameraSession session = findSession(camera);
            if(session != null){
                NuboClientActivity.Channel channel = activity.findChannel(session.process, 3, session.cameraId);
                if(channel == null){
                    Log.e("nubo.CameraManager", "onZoomChange. Channel not found for process: " + session.process
                            + ", cameraId: " + session.cameraId);
                    return;
                }
                channel.outStream.sendCmd((byte) 63, session.process,
                        session.hash, 2, zoomValue, stopped);
            }
        }

        /**
         * Find session camera session.
         *
         * @param camera the camera
         * @return the camera session
         */
        public final CameraSession findSession(Camera camera){
            // Linear scan comparing references, since sessions is keyed by hash rather than by
            // Camera. It returns the first match or null and skips null entries. It runs on every
            // callback, including every preview frame, so its cost grows with the number of open
            // sessions.
            CameraSession foundSession = null;
            CameraSession currentSession;

            int count = sessions.size();
            for(int i = 0; i < count; i++){
                currentSession = sessions.valueAt(i);
                if(currentSession != null && currentSession.camera == camera){
                    foundSession = currentSession;
                    break;
                }
            }
            return foundSession;
        }
    }

    /**
     * Wait for session.
     *
     * @param cameraHash the camera hash
     * @return the camera session
     */
    public final CameraSession waitForSession(int cameraHash){
        // Polls sessions every 100 ms until the hash appears or about 1.5 s have passed since the
        // call, then returns the last lookup, which is null on timeout. With exact sleeps that is
        // up to about sixteen lookups. Example: a session added 250 ms in is found on the lookup
        // near 300 ms.
        long startWaitTime = System.currentTimeMillis();
        CameraSession session;
        do{
            session = sessions.get(cameraHash);
            if(session == null){
                Log.v("nubo.CameraManager", "Camera " + cameraHash + " not ready");
                try{
                    Thread.sleep(100L);
                }
                catch(InterruptedException e){
                    // An interrupt is only logged; the loop keeps polling, and the caught
                    // exception has already cleared the thread's interrupt status.
                    Log.e("nubo.CameraManager", "Error", e);
                }
            }
            else{
                break;
            }
        }
        while(startWaitTime + 1500L >= System.currentTimeMillis());
        return session;
    }

    /**
     * Send camera intent.
     *
     * @param video the video
     * @param activity the activity
     */
    public void sendCameraIntent(
            final boolean video,
            final Activity activity
    ){
        // Nothing happens until Dexter reports the CAMERA permission, because the file,
        // capturePath and the intent are all set inside onPermissionGranted; right after this
        // returns, capturePath may still hold its previous value or null.
        Log.e("nubo.CameraManager", "sendCameraIntent");
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {



                if(video){
                    Log.d("nubo.CameraManager", "sendVideoIntent");
                    // Video uses request code 2001, and its output file is the same tmp.jpg in the
                    // same directory that the photo branch uses.
                    File mediaPath = activity
                            .getExternalFilesDir(Environment.DIRECTORY_PICTURES);

                    File mediaFile = null;
                    try {
                        mediaFile = new File(mediaPath, "tmp.jpg");
                        capturePath = mediaFile.getAbsolutePath();
                        // The content Uri comes from the app's FileProvider with authority
                        // packageName plus .fileprovider; if that authority or path is not
                        // configured, getUriForFile throws and the catch only logs, so no capture
                        // activity starts.
                        Uri imageUri = FileProvider.getUriForFile(
                                activity,
                                activity.getPackageName()+".fileprovider",
                                mediaFile);
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        activity.startActivityForResult(takePictureIntent, 2001);
                    }
                    catch (Exception e) {
                        Log.e("nubo.CameraManager", "sendVideoIntent error", e);
                    }
                }
                else{
                    Log.d("nubo.CameraManager", "sendCameraIntent");
                    File mediaPath =
                            activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

                    File mediaFile = null;
                    try {
                        // Request code 2000 marks a photo result for the activity's
                        // onActivityResult, and 2001 a video; capturePath is overwritten on every
                        // grant, so each capture reuses the same file.
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        mediaFile = new File(mediaPath, "tmp.jpg");
                        capturePath = mediaFile.getAbsolutePath();
                        Uri imageUri = FileProvider.getUriForFile(
                                activity,
                                activity.getPackageName()+".fileprovider",
                                mediaFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        activity.startActivityForResult(takePictureIntent, 2000);
                    }
                    catch (Exception e) {
                        Log.e("nubo.CameraManager", "sendCameraIntent error", e);
                    }
                }
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                // Denial is only logged; no capture starts and capturePath is untouched.
                Log.e("nubo.CameraManager", "onPermissionDenied");

            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                Log.e("nubo.CameraManager", "onPermissionRationaleShouldBeShown");
                // Continuing without showing a rationale lets the system permission dialog appear
                // directly.
                token.continuePermissionRequest();
            }
        };
        Dexter.withActivity(activity)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(permissionlistener)
                .check();
    }

    /**
     * Set auto focus.
     *
     * @param cameraHash the camera hash
     * @param enable     the enable
     */
    public void setAutoFocus(int cameraHash, boolean enable){
        // May block for about 1.5 s in waitForSession. enable true starts a one-shot focus whose
        // outcome returns through CameraCallbacks.onAutoFocus; false cancels any focus in
        // progress.
        CameraSession session = waitForSession(cameraHash);
        if(session == null){
            Log.e("nubo.CameraManager", "Error: cannot find camera");
            return;
        }

        Camera camera = sessions.get(cameraHash).camera;
        try{
            if(enable){
                camera.autoFocus(callbacks);
            }
            else{
                camera.cancelAutoFocus();
            }
        }
        catch(Exception e){
            Log.e("nubo.CameraManager", "stopSmoothZoom error", e);
        }
    }

    /**
     * Sets auto focus move enabled.
     *
     * @param cameraHash the camera hash
     * @param enable     the enable
     */
    public void setAutoFocusMoveEnabled(int cameraHash, boolean enable){
        // Registering the shared callbacks routes focus-motion start and stop events to
        // onAutoFocusMoving; passing null unregisters them. Exceptions from the camera are logged,
        // not rethrown.
        CameraSession session = waitForSession(cameraHash);
        if(session == null){
            Log.e("nubo.CameraManager", "Error: cannot find camera");
            return;
        }

        Log.i("nubo.CameraManager", "setAutoFocusMoveCallback. enabled: " + enable);
        Camera camera = sessions.get(cameraHash).camera;
        try{
            if(enable){
                camera.setAutoFocusMoveCallback(callbacks);
            }
            else{
                camera.setAutoFocusMoveCallback(null);
            }
        }
        catch(Exception e){
            Log.e("nubo.CameraManager", "setAutoFocusMoveCallback error", e);
        }
    }

    /**
     * Release cameras.
     *
     * @param process the process
     */
    public void releaseCameras(int process){
        // Keys are collected first and removed after the scan, because removing from a SparseArray
        // while walking it by index would shift later entries and skip some. ALL_PROCESSES matches
        // every session. stopPreview and release failures are swallowed, so one bad camera does
        // not stop the rest from being released. Example: sessions owned by processes 5, 7 and 5,
        // released for 5, lose two entries and keep the one for 7.
        Stack<Integer> removeSet = new Stack<>();
        int count = sessions.size();
        for(int i = 0; i < count; i++){
            CameraSession currentSession = sessions.valueAt(i);
            if(process == NuboClientActivity.ALL_PROCESSES ||
                    currentSession.process == process){
                removeSet.push(sessions.keyAt(i));

                Camera camera = currentSession.camera;
                try{
                    camera.stopPreview();
                    camera.release();
                }
                catch(Exception e){
                }
            }
        }

        while(!removeSet.isEmpty()){
            Integer i = removeSet.pop();
            sessions.remove(i);
        }
    }

    public void setFaceDetection(int cameraHash, boolean enable){
        // Waits like setAutoFocus; results arrive through onFaceDetection only if callbacks is
        // registered as this camera's face detection listener. startFaceDetection throws when
        // detection is already running or unsupported, and that is logged.
        CameraSession session = waitForSession(cameraHash);
        if(session == null){
            Log.e("nubo.CameraManager", "Error: cannot find camera");
            return;
        }

        Camera camera = sessions.get(cameraHash).camera;
        try{
            if(enable){
                camera.startFaceDetection();
            }
            else{
                camera.stopFaceDetection();
            }
        }
        catch(Exception e){
            Log.e("nubo.CameraManager", "stopSmoothZoom error", e);
        }
    }

    public void uploadPicture(Context context, boolean isVideo, int cameraHash, int cameraProcess, String path){
        // cameraHash and cameraProcess identify the requesting camera session on both delivery
        // paths; uploadPicture returns no status for either.
        Log.v("nubo.CameraManager", "Uploading... pathToFile = " + path);
        boolean ok = false;

        // The direct send over the channel is tried only at platform version 350 or above and
        // with a positive hash. Any failed step leaves ok false and falls through to the HTTP
        // upload below.
        if(ClientApp.platformVersionCode >= 350){
            if(cameraHash > 0){
                Log.v("nubo.CameraManager", "trySendPhotoDirectly cameraHash = " + cameraHash +
                        ", cameraProcess = " + cameraProcess);
                // Unlike the control methods, this lookup does not wait, so a session not yet
                // present goes straight to the HTTP path.
                CameraSession cameraObj = sessions.get(cameraHash);

                if(cameraObj != null){

                    // The channel is found with the cameraProcess argument, while the message
                    // below is addressed with the session's own process and hash.
                    NuboClientActivity.Channel channel = activity.findChannel(cameraProcess, 3, cameraObj.cameraId);
                    if(channel == null){
                        Log.e("nubo.CameraManager", "uploadPicture. Channel not found for process: " + cameraObj.process
                                + ", cameraId: " + cameraObj.cameraId);
                    }
                    else{

                        byte[] image = null;
                        try{

                            File file = new File(path);
                            // The whole file is read into one array sized to its length, e.g. a 3
                            // MB photo needs a 3 MB buffer; any exception, such as a missing file,
                            // nulls image so the HTTP path runs instead.
                            int size = (int) file.length();
                            image = new byte[size];
                            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                            buf.read(image, 0, size);
                            buf.close();
                        }
                        catch(Exception e){
                            Log.e("nubo.CameraManager", "readFilePath error. File: " + path, e);
                            image = null;
                        }

                        if(image != null){
                            // Sub-code 6 carries the raw file bytes; ok is set only after sendCmd
                            // returns.
                            channel.outStream.sendCmd((byte) 63, cameraObj.process,
                                    cameraObj.hash, 6, image);
                            ok = true;
                            Log.v("nubo.CameraManager", "trySendPhotoDirectly. Sent " + image.length +  " bytes");
                        }
                        else{
                            Log.e("nubo.CameraManager", "uploadPicture. Read file error");
                        }
                    }
                }
                else{
                    Log.v("nubo.CameraManager", "trySendPhotoDirectly  CameraObj not found");
                }
            }
        }

            if(!ok)
            {

                Handler httpHandler = new Handler();

                // The user id is the provisioning user id when withService is set, and the VA id
                // otherwise.
                String userId = (NuboParams.withService ? NuboParams.getInstance().getScmProvisioningUserId() : NuboParams.getInstance().getVaId());
                NuboParams nuboParams = NuboParams.getInstance();
                String url = MgmtUrls.validateUrl(userId, nuboParams.getDeviceId(), ClientApp.versionName, nuboParams.hideNuboAppPackageName);

                // UploadTask also receives cameraHash and cameraProcess along with the built URL
                // and file path; execute() is called without waiting on any result.
                UploadTask uploadTask = new UploadTask(context, url, path, isVideo, cameraHash, cameraProcess);
                uploadTask.execute();

        }
    }

    /**
     * Shrinks the image by a factor derived from its file size and overwrites the file; it returns
     * true only when the write completes. Decode failures return false, and a file that decodes to
     * null is deleted first.
     */
    public static boolean decreaseBitmapSize(Context context, File file, float coefficient){
        boolean saved = false;
        Uri uri = Uri.fromFile(file);

        Bitmap bitmap = null;
        try {
            InputStream is;
            ContentResolver cr = context.getContentResolver();
            is = cr.openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            return false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        if(bitmap == null) {
            Log.e("nubo.CameraManager", "IMAGES_ONLINE/IMAGES_OFFLINE. decreaseBitmapSize. failed to decode file. delete file path: " + file.getAbsolutePath());
            file.delete();
            return false;
        }

        double filesize = file.length();
        // Both sides scale by coefficient times sqrt(2.7e6 / filesize), so the pixel count scales
        // with 2.7e6 / filesize. Example: coefficient 1 and a 10.8e6-byte file give 0.5, turning
        // 4000x3000 into 2000x1500. A file under 2.7e6 bytes gives a factor above 1, e.g. 0.675e6
        // bytes doubles both sides. An empty file never reaches this division, since it fails to
        // decode above.
        double scaleCoefficient = coefficient * Math.pow(2.7E06 / filesize, 0.5);
        // The cast truncates toward zero, e.g. 4000 times 0.3333 gives 1333.
        int w = (int)(bitmap.getWidth() * scaleCoefficient);
        int h = (int)(bitmap.getHeight() * scaleCoefficient);

        try {
            // On OutOfMemoryError the unscaled bitmap is kept and written back below, so the
            // method can return true without having shrunk anything.
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }

        // The result overwrites the source file in place at JPEG quality 100. saved turns true only
        // after the stream has been flushed and closed.
        File dstFile = new File(file.getPath());

        try {
            try {
                FileOutputStream fos = new FileOutputStream(dstFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                bitmap.compress(CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();
                saved = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finally{
            if(bitmap != null)
                bitmap.recycle();
        }

        return saved;
    }
}
