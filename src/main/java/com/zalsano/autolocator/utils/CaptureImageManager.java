package com.zalsano.autolocator.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Capture Image Manager class to manage captrue photo from gallery / camera.
 * 捕获照片管理器，实现从图库或者照相机里捕获图象
 */
public class CaptureImageManager {

    private Context context;                            // context object 应用上下文
    public static final int kImage_Default_Width = 320; // captrue image width , 获取图像宽度，默认320
    public static final int kImage_Default_Height = 320;// captrue image height, 获取图像高度，默认320

    // captrue type 获取类型
    public static final String IMAGE_UNSPECIFIED = "image/*";

    private CaptureImageListener listener;              // capture image listener 获取图像监听器

    private int image_width = kImage_Default_Width;     // capture image width 获取的图像的宽度
    private int image_height = kImage_Default_Height;   // capture image height 获取的图像的高度
    private String storageFileName = "autolocator_org_avater.jpg";  // captured image file name 拍摄图像的文件名称
    private String uploadFileName = "autolocator_clip_avater.jpg";  // captrue image temp file name 获取到的图像的临时文件名称

    private Uri imgUri;
    private File file;

    /**
     * Construct captrue image manager 构造函数
     * @param context App context 程序上下文
     */
    public CaptureImageManager(Context context){
        super();
        this.file = null;
        this.context = context;
        this.imgUri = null;
    }

    /**
     * Set Capture image listener 设置捕获图像监听器
     * @param listener capture image listener 捕获的图像监听器
     */
    public void setCaptureImageListener(CaptureImageListener listener){
        this.listener = listener;
    }

    public Activity getActivity(){
        return (Activity)context;
    }

    public int getImage_width() {
        return image_width;
    }

    public void setImage_width(int image_width) {
        this.image_width = image_width;
    }

    public int getImage_height() {
        return image_height;
    }

    public void setImage_height(int image_height) {
        this.image_height = image_height;
    }

    public String getStorageFileName() {
        return storageFileName;
    }

    public void setStorageFileName(String storageFileName) {
        this.storageFileName = storageFileName;
    }

    /**
     * Selected phone image from gallery . 从照片选择图像
     */
    public void selectedPhoneImages(){
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
        getActivity().startActivityForResult(intent, LocatorConstant.kCaptureImageManager_Storage_Image_Code);
    }

    /**
     * Capture image from camera 通过照相机获取图像。
     */
    public void captureImage(){
        String storageDir = "";
        if(SdCardDetector.hasSdcard()){
            storageDir = Environment.getExternalStorageDirectory().getPath() + File.separator + File.separator + "pic";
        }else{
            storageDir = getActivity().getFilesDir().getAbsolutePath() + File.separator + "pic";
        }

        File dir = new File(storageDir);
        if(!dir.exists()){
            dir.mkdirs();
        }

        file = new File(storageDir + File.separator + storageFileName);
        if (Build.VERSION.SDK_INT >= 24) {
            imgUri = FileProvider.getUriForFile(getActivity(), "com.zalsano.autolocator.fileprovider", file);
        } else {
            imgUri = Uri.fromFile(file);
        }

        if (Build.VERSION.SDK_INT >= 24) {
            Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent2.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent2.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
            getActivity().startActivityForResult(intent2, LocatorConstant.kCaptureImageManager_Capture_Image_Code);
        } else {
            // 激活照相机
            Intent intent2 = new Intent("android.media.action.IMAGE_CAPTURE");
            // 指定调用相机拍照后照片的储存路径
            intent2.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
            getActivity().startActivityForResult(intent2, LocatorConstant.kCaptureImageManager_Capture_Image_Code);
        }
    }

    public File getFile(){
        return file;
    }



    /**
     * When camera or gallery back , will call here
     * 照相机或则图库返回的时候， 将调用它
     * @param requestCode request code 接收到的请求
     * @param resultCode result code 返回的结果
     * @param data result data 返回的数据
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // when no selected
        if (resultCode == Activity.RESULT_CANCELED)
            return;

        switch (requestCode) {
            // process default receive call by user
            // 默认处理用户的请求回调
            case LocatorConstant.kCaptureImageManager_Storage_Image_Code:  // storage capture call
                Uri uri = data.getData();
                adjustImage(uri);
                break;

            case LocatorConstant.kCaptureImageManager_Capture_Image_Code: {  // camera capture call
                if(listener != null){
                    listener.onImageCompleted(file);
                }
                break;
            }

            case LocatorConstant.kCaptureImageManager_Process_Finish_Image_Code: {  // crop finished call
                if(listener != null){
                    listener.onImageCompleted(file);
                }
            }
            break;

            // others for user custom process
            // 其他的在自定义的处理函数中处理
            default:
                break;
        }
    }

    private void finished(Bitmap photo){

    }

    /**
     * crop user image , 裁剪用户图像
     * @param uri selected/captured image uri 捕获到的图像URI
     */
    public void adjustImage(Uri uri) {
        // The crop writes to uploadFileName in the camera photo's folder, and its callback hands
        // that file to the listener.
        File dir = new File(SdCardDetector.hasSdcard() ? Environment.getExternalStorageDirectory() : getActivity().getFilesDir(), "pic");
        dir.mkdirs();
        file = new File(dir, uploadFileName);
        imgUri = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(getActivity(), "com.zalsano.autolocator.fileprovider", file) : Uri.fromFile(file);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("crop", "true");// crop=true有这句才能出来最后的裁剪页面.
        intent.putExtra("aspectX", 1);// 这两项为裁剪框的比例.
        intent.putExtra("aspectY", 1);// x:y=1:1
        intent.putExtra("scale", true);//黑边
        intent.putExtra("outputX", image_width);//输出图片大小
        intent.putExtra("outputY", image_height);
        intent.putExtra("return-data", false);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);

        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        getActivity().startActivityForResult(intent, LocatorConstant.kCaptureImageManager_Process_Finish_Image_Code);
    }

    // parse image data
    // 解析图片数据
    private void finish(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {// parse the image info from activity  接收到的图片信息
            FileOutputStream outputStream = null;

            String storageDir = "";
            if(SdCardDetector.hasSdcard()){
                storageDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "Auto Locator" + File.separator + "pic" + storageFileName;
            }else{
                storageDir = getActivity().getFilesDir().getAbsolutePath() + File.separator + "pic" + storageFileName;
            }

            try {
                if(listener != null){
                    Bitmap photo = extras.getParcelable("data");
                    outputStream = new FileOutputStream(storageDir);
                    photo.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.e("CaptureImageManager", "IOException", e);

                if(outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e2) {}
                }
            } catch(Exception e) {
                Log.e("CaptureImageManager", "Exception", e);

                if(outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e2) {}
                }
            }
        }
    }
}
