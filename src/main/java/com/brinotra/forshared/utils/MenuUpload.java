/*
 * Shows a titled dialog of share destinations for one downloaded file and sends the file to the
 * chosen app. The constructor stores the file's name, folder and expected MD5, builds the dialog,
 * hides rows that do not fit the media type, and wires one click handler per destination. Each
 * handler first calls checkBeforeShare, which confirms the file exists and matches its checksum.
 * Only then does it close the menu, check that the target package is installed, and launch an
 * ACTION_SEND intent carrying the file as its stream. A missing package goes to
 * globalUtils.dialogInstall instead, and any launch failure is shown as a toast.
 */
package com.brinotra.forshared.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.forshared.R;

import java.io.File;

/**
 * Callers use no methods after construction: building the object is what shows the menu. The
 * fields exist so the click handlers can run checkBeforeShare later.
 */
public class MenuUpload {

    /**
     * Copied from the constructor arguments. checkBeforeShare reads filename, filepath and md5 to
     * rebuild and verify the path on every click, and uses context and res for its toasts.
     */
    private Context context;
    private String filename;
    private String filepath;
    private String md5;
    private Resources res;

    /**
     * The context must be an Activity, since it is cast below and that cast throws otherwise. The
     * three Boolean flags are unboxed in conditions, so a null flag throws a NullPointerException
     * when the dialog is built or clicked. They are final so the anonymous listeners can capture
     * them.
     */
    public MenuUpload(Context context, String filename, final String filepath, String md5, final Boolean isVideo, final Boolean isImage, final Boolean isMusic, Resources res, final GlobalUtils globalUtils) {

        // Kept as an Activity for the isFinishing check before show() and for
        // ShareCompat.IntentBuilder.from in one of the handlers.
        Activity activity = (Activity) context;
        final Dialog menu_dialog = new Dialog(context);

        this.context = context;
        this.filename = filename;
        this.filepath = filepath;
        this.md5 = md5;
        this.res = res;

        // The title bar is removed so the layout's own fileTitle text serves as the heading.
        // requestWindowFeature must run before setContentView, or the platform throws.
        menu_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menu_dialog.setContentView(R.layout.menu_upload);

        TextView filetitle = (TextView) menu_dialog.findViewById(R.id.fileTitle); filetitle.setText(res.getString(R.string.dialogupload_title, filename));

        RelativeLayout contentFacebook = (RelativeLayout) menu_dialog.findViewById(R.id.contentFacebook);
        RelativeLayout contentMessenger = (RelativeLayout) menu_dialog.findViewById(R.id.contentMessenger);
        RelativeLayout contentYoutube = (RelativeLayout) menu_dialog.findViewById(R.id.contentYoutube);
        RelativeLayout contentDrive = (RelativeLayout) menu_dialog.findViewById(R.id.contentDrive);
        RelativeLayout contentDropbox = (RelativeLayout) menu_dialog.findViewById(R.id.contentDropbox);
        RelativeLayout contentInstagram = (RelativeLayout) menu_dialog.findViewById(R.id.contentInstagram);

        View linefb = menu_dialog.findViewById(R.id.linefb);
        View lineyt = menu_dialog.findViewById(R.id.lineyt);
        View lineig = menu_dialog.findViewById(R.id.lineig);

        // For a non-video image, only the video-only row and its divider are hidden. For music or
        // any other file, the two photo/video rows and their dividers go as well. The other three
        // rows stay visible for every type.
        if(!isVideo) {
            contentYoutube.setVisibility(View.GONE);
            lineyt.setVisibility(View.GONE);
        }
        if(!isVideo && !isImage) {
            contentFacebook.setVisibility(View.GONE);
            linefb.setVisibility(View.GONE);
            contentInstagram.setVisibility(View.GONE);
            lineig.setVisibility(View.GONE);
        }

        // The row is hidden for non-media files, but the handler repeats the type check, so any
        // click that still arrives gets a toast instead of a share.
        contentFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!isVideo && !isImage) {
                    Toast.makeText(context, res.getString(R.string.share_just_video_image), Toast.LENGTH_LONG).show();
                } else {

                    // A null result means checkBeforeShare has already shown the reason, and the
                    // menu stays open so the user can pick again. On success the menu is dismissed
                    // before the install check, so any install prompt appears on its own.
                    String fileShare = checkBeforeShare();
                    if(fileShare != null) {
                        menu_dialog.dismiss();
                        if (globalUtils.isPackageInstalled("com.facebook.katana")) {
                            try {
                                Intent fb = new Intent();
                                fb.setClassName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
                                fb.setAction(Intent.ACTION_SEND);
                                if (isVideo)
                                    fb.setType("video/*");
                                if (isImage)
                                    fb.setType("image/*");
                                // setFlags replaces any existing flags with this single one on
                                // KitKat and later. Below KitKat no flag is set.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    fb.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri fileUri = FileProvider.getUriForFile(context, "com.brinotra.forshared.fileProvider", new File(fileShare));
                                    fb.putExtra(Intent.EXTRA_STREAM, fileUri);
                                } else {
                                    fb.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                                }
                                // startActivity throws ActivityNotFoundException if the named
                                // class does not exist in the installed app. The catch below turns
                                // that, and any other failure, into a general_error toast with the
                                // exception message.
                                context.startActivity(fb);
                            } catch (Exception e) {
                                Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            globalUtils.dialogInstall("com.facebook.katana", "Facebook");
                        }
                    }
                }
            }
        });

        contentMessenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String fileShare = checkBeforeShare();

                if(fileShare != null) {
                    menu_dialog.dismiss();
                    if (globalUtils.isPackageInstalled("com.facebook.orca")) {
                        try {
                            Intent msg = new Intent();
                            msg.setClassName("com.facebook.orca", "com.facebook.messenger.intents.ShareIntentHandler");
                            msg.setAction(Intent.ACTION_SEND);
                            if (isVideo) {
                                msg.setType("video/*");
                            } else if (isMusic) {
                                msg.setType("audio/*");
                            } else if (isImage) {
                                msg.setType("image/*");
                            } else {
                                msg.setType("text/plain");
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                msg.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri fileUri = FileProvider.getUriForFile(context, "com.brinotra.forshared.fileProvider", new File(fileShare));
                                msg.putExtra(Intent.EXTRA_STREAM, fileUri);
                            } else {
                                msg.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                            }
                            context.startActivity(msg);
                        } catch (Exception e) {
                            Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        globalUtils.dialogInstall("com.facebook.orca", "Messenger");
                    }
                }
            }
        });

        // Same flow and same media guard as the first photo/video handler, aimed at a different
        // package and share activity.
        contentInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!isVideo && !isImage) {
                    Toast.makeText(context, res.getString(R.string.share_just_video_image), Toast.LENGTH_LONG).show();
                } else {
                    String fileShare = checkBeforeShare();
                    if (fileShare != null) {
                        menu_dialog.dismiss();
                        if (globalUtils.isPackageInstalled("com.instagram.android")) {
                            try {
                                Intent ig = new Intent();
                                ig.setClassName("com.instagram.android", "com.instagram.android.activity.ShareHandlerActivity");
                                ig.setAction(Intent.ACTION_SEND);
                                if (isVideo)
                                    ig.setType("video/*");
                                if (isImage)
                                    ig.setType("image/*");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    ig.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri fileUri = FileProvider.getUriForFile(context, "com.brinotra.forshared.fileProvider", new File(fileShare));
                                    ig.putExtra(Intent.EXTRA_STREAM, fileUri);
                                } else {
                                    ig.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                                }
                                context.startActivity(ig);
                            } catch (Exception e) {
                                Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            globalUtils.dialogInstall("com.instagram.android", "Instagram");
                        }
                    }
                }
            }
        });

        contentYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The guard runs the other way here: the share happens only for video, and the
                // else branch shows the video-only toast.
                if(isVideo) {
                    String fileShare = checkBeforeShare();
                    if(fileShare != null) {
                        menu_dialog.dismiss();
                        if (globalUtils.isPackageInstalled("com.google.android.youtube")) {
                            try {
                                Intent yt = new Intent();
                                yt.setClassName("com.google.android.youtube", "com.google.android.youtube.UploadIntentHandlingActivity");
                                yt.setAction(Intent.ACTION_SEND);
                                yt.setType("video/*");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    yt.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri fileUri = FileProvider.getUriForFile(context, "com.brinotra.forshared.fileProvider", new File(fileShare));
                                    yt.putExtra(Intent.EXTRA_STREAM, fileUri);
                                } else {
                                    yt.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                                }
                                context.startActivity(yt);
                            } catch (Exception e) {
                                Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            globalUtils.dialogInstall("com.google.android.youtube", "Youtube");
                        }
                    }
                } else {
                    Toast.makeText(context, res.getString(R.string.share_just_video), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Unlike the other handlers, this one builds the intent with ShareCompat from the
        // activity. It uses the wildcard type so any file is accepted, and it sets no permission
        // flags.
        contentDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String fileShare = checkBeforeShare();
                if(fileShare != null) {
                    menu_dialog.dismiss();
                    if (globalUtils.isPackageInstalled("com.google.android.apps.docs")) {
                        try {
                            ShareCompat.IntentBuilder dr_build = ShareCompat.IntentBuilder.from(activity);
                            dr_build.setType("*/*");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri fileUri = FileProvider.getUriForFile(context, "com.brinotra.forshared.fileProvider", new File(fileShare));
                                dr_build.setStream(fileUri);
                            } else {
                                dr_build.setStream(Uri.fromFile(new File(fileShare)));
                            }
                            Intent drive = dr_build.getIntent();
                            // setPackage limits resolution to that one package without naming an
                            // activity, so the system picks that app's own share target.
                            drive.setPackage("com.google.android.apps.docs");
                            context.startActivity(drive);
                        } catch (Exception e) {
                            Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        globalUtils.dialogInstall("com.google.android.apps.docs", "Google Drive");
                    }
                }
            }
        });

        contentDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String fileShare = checkBeforeShare();
                if(fileShare != null) {
                    menu_dialog.dismiss();
                    if (globalUtils.isPackageInstalled("com.dropbox.android")) {
                        try {
                            Intent dropbox = new Intent();
                            dropbox.setClassName("com.dropbox.android", "com.dropbox.android.activity.DropboxSendTo");
                            dropbox.setAction(Intent.ACTION_SEND);
                            // Same priority order as the messaging handler, but a file with no
                            // flag set falls back to the wildcard type instead of text/plain.
                            if(isVideo) {
                                dropbox.setType("video/*");
                            } else if(isMusic) {
                                dropbox.setType("audio/*");
                            } else if(isImage) {
                                dropbox.setType("image/*");
                            } else {
                                dropbox.setType("*/*");
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                dropbox.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri fileUri = FileProvider.getUriForFile(context, "com.brinotra.forshared.fileProvider", new File(fileShare));
                                dropbox.putExtra(Intent.EXTRA_STREAM, fileUri);
                            } else {
                                dropbox.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileShare)));
                            }
                            context.startActivity(dropbox);
                        } catch (Exception e) {
                            Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        globalUtils.dialogInstall("com.dropbox.android", "Dropbox");
                    }
                }
            }
        });

        // Showing a dialog for an activity that is finishing can fail with a bad window token. In
        // that case the menu is simply not shown, and the listeners above never fire.
        if (activity.isFinishing() == false) {
            menu_dialog.show();
        }
    }

    /** checkBeforeShare
     *
     * @return string or null
     */
    @Nullable
    private String checkBeforeShare() {
        // The full path is rebuilt on each click, so the check sees the file as it is now. For
        // filepath "/storage/Download" and filename "a.mp4", the path is
        // "/storage/Download/a.mp4". The method returns that path only when the file exists and
        // MD5File.checkMD5 accepts it against md5. Otherwise it toasts the checksum or not-found
        // message and returns null, and every caller then does nothing.
        File filefs = new File(filepath + "/" + filename);
        if (filefs.exists()) {
            if (MD5File.checkMD5(md5, filefs)) {
                return filepath + "/" + filename;
            } else {
                Toast.makeText(context, res.getString(R.string.share_invalid_md5, filename), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, res.getString(R.string.share_file_notfound, filename), Toast.LENGTH_LONG).show();
        }
        return null;
    }
}
