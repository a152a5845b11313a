/*
 * Shows the signed-in user's profile: a round avatar image and a one-row info list holding the
 * username from ChatDatabase. The list and InfoAdapter share one List instance, so loadInfoItems
 * can rebuild it in place and the adapter simply redraws. Tapping the username row opens an edit
 * dialog. A changed name is sent through RoomSync.setRoomName, and on success the label and list
 * are refreshed. The avatar dialogs start the camera (request code 1995) or a gallery picker
 * (1994). onActivityResult rotates, compresses and thumbnails the returned image to 128×128,
 * uploads it through AvatarCache under the SessionStore user id, and then shows the local bitmap.
 * Clearing deletes the stored avatar and shows the bundled default.
 */
package com.pelrelio.familychat.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrelio.familychat.ChatDatabase;
import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.familychat.crypto.ImageUtils;
import com.pelrelio.familychat.model.InfoItem;
import com.pelrelio.familychat.service.AvatarCache;
import com.pelrelio.familychat.service.ChatCallback;
import com.pelrelio.familychat.service.RoomSync;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.help.ToolbarHelper;
import com.yarolegovich.lovelydialog.LovelyProgressDialog;
import com.pelrelio.sync.SessionStore;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ProfileInfoFragment extends BaseChatFragment {
    TextView nameText;
    ImageView avatarView;
    private RecyclerView infoRecycler;
    private InfoAdapter infoAdapter;
    /**
     * Passed by reference to InfoAdapter; it must be refilled in place rather than reassigned, or
     * the adapter keeps the old rows.
     */
    private List<InfoItem> infoItems = new ArrayList<>();

    @Override
    public void onDestroy() { super.onDestroy(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ChatDatabase db = ChatDatabase.getInstance(getContext());
        View rootView = inflater.inflate(R.layout.chat_fragment_info, container, false);
        avatarView = rootView.findViewById(R.id.img_avatar);
        avatarView.setOnClickListener(avatarClickListener);
        nameText = rootView.findViewById(R.id.tv_username);
        // The rows are loaded before the adapter exists; because the list is shared, the adapter
        // sees them as soon as it is attached. reloadMessages here draws the avatar before the
        // view is returned.
        loadInfoItems();
        reloadMessages();
        nameText.setText(db.getUsername());
        infoRecycler = rootView.findViewById(R.id.info_recycler_view);
        infoAdapter = new InfoAdapter(infoItems);
        RecyclerView.LayoutManager infoLayoutManager = new LinearLayoutManager(getActivity());
        infoRecycler.setLayoutManager(infoLayoutManager);
        infoRecycler.setItemAnimator(new DefaultItemAnimator());
        infoRecycler.setAdapter(infoAdapter);
        LovelyProgressDialog loadingDialog = new LovelyProgressDialog(getActivity());
        LinearLayoutCompat profileMenu = rootView.findViewById(R.id.baseProfileMenu);
        // The profile menu in this layout is hidden for this screen.
        profileMenu.setVisibility(View.GONE);
        return rootView;
    }

    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * Binds each InfoItem's label, value and icon into a row. It also attaches a click handler
     * that edits the username when the row's label is "Username".
     */
    public class InfoAdapter extends RecyclerView.Adapter<InfoAdapter.InfoViewHolder> {
        private List<InfoItem> items;

        class InfoViewHolder extends RecyclerView.ViewHolder {
            public TextView labelView;
            public TextView valueView;
            public ImageView iconView;
            public InfoViewHolder(View v) {
                super(v);
                labelView = v.findViewById(R.id.tv_title);
                valueView = v.findViewById(R.id.tv_detail);
                iconView = v.findViewById(R.id.img_icon);
            }
        }

        public InfoAdapter(List<InfoItem> items) {
            // Keeps the caller's list, not a copy, so later clear and add calls on infoItems show
            // up here.
            this.items = items;
        }

        /**
         * Failures are ignored: onFailure does nothing and exceptions are swallowed, so the shown
         * name stays unchanged.
         */
        private void saveUsername(final String username) {
            try {
                RoomSync.setRoomName(username, new ChatCallback() {
                    @Override
                    public boolean onFailure() { return false; }

                    @Override
                    public void onSuccess() {
                        // The label is set straight from the entered text. loadInfoItems then
                        // re-reads the username from ChatDatabase, so the list row shows whatever
                        // the database holds at that moment.
                        nameText.setText(username);
                        loadInfoItems();
                        notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {}
        }

        @Override
        public InfoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_info_item_layout, viewGroup, false);
            return new InfoViewHolder(v);
        }

        @Override
        public void onBindViewHolder(InfoViewHolder infoViewHolder, int i) {
            try {
                final ChatDatabase db = ChatDatabase.getInstance(infoViewHolder.itemView.getContext());
                final InfoItem item = items.get(i);
                infoViewHolder.labelView.setText(item.getLabel());
                infoViewHolder.valueView.setText(item.getValue());
                infoViewHolder.iconView.setImageResource(item.getIcon());
                // The click target is the label's parent view, cast to RelativeLayout. If the row
                // layout differs, the cast throws after the texts are already set, and the row
                // shows its data but gets no click handler.
                RelativeLayout infoLayout = (RelativeLayout) infoViewHolder.labelView.getParent();
                infoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The match is on exact label text. The single row built by
                            // loadInfoItems takes its label from R.string.nombre, so whether the
                            // dialog opens depends on that resource's text.
                            if (item.getLabel().equals("Username")) {
                                LayoutInflater li = ProfileInfoFragment.this.getLayoutInflater();
                                final View usernameDialog = li.inflate(R.layout.dialog_edit_username, null);
                                final EditText text = usernameDialog.findViewById(R.id.edit_username);
                                // Captured when the dialog opens, so Save compares the edited text
                                // against the name shown at that time. The comparison is
                                // case-sensitive: "ana" to "ana" skips the save, while "ana" to
                                // "Ana" calls saveUsername.
                                final String dialogUsername = db.getUsername();
                                text.setText(dialogUsername);
                                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileInfoFragment.this.getActivity());
                                builder.setTitle("Edit username");
                                builder.setView(usernameDialog);
                                builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String usernameText = text.getText().toString();
                                        if (!dialogUsername.equals(usernameText)) {
                                            saveUsername(usernameText);
                                        }
                                        dialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        } catch (Exception e) {}
                    }
                });
            } catch (Exception e) {}
        }

        @Override
        public int getItemCount() {
            try {
                // A null list makes size() throw, which is reported as 0 rows.
                return items.size();
            } catch (Exception e) {
                return 0;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Rebuilds the list as exactly one username row. Because clear runs first, a failure in
     * getString or the database leaves the list empty, not stale.
     */
    public void loadInfoItems() {
        try {
            ChatDatabase db = ChatDatabase.getInstance(getContext());
            infoItems.clear();
            InfoItem usernameItem = new InfoItem(getString(R.string.nombre), db.getUsername(), R.mipmap.ic_account_box);
            infoItems.add(usernameItem);
        } catch (Exception e) {}
    }

    /**
     * Scales the bitmap to the 64 dp size in both width and height, then crops it to a circle. The
     * border uses colorAccent2, with a stroke width from the avatar_circle dimension. Unlike the
     * other avatar paths, this method has no try block, so failures propagate to the caller.
     */
    private void setAvatar(Bitmap bitmap) {
        int borderColor = getResources().getColor(R.color.colorAccent2);
        int strokeWidth = (int) getContext().getResources().getDimension(R.dimen.avatar_circle);
        int avatarSize = ToolbarHelper.dpToPx(64.0f, getContext());
        Bitmap resized = ImageUtils.scaleBitmap(bitmap, avatarSize, avatarSize);
        Bitmap roundBitmap = ImageUtils.toCircleBitmap(getContext(), resized, borderColor, strokeWidth);
        avatarView.setImageBitmap(roundBitmap);
    }

    /**
     * Runs the same scale-and-circle steps on the bundled R.drawable.vacio image. It is used as
     * the fallback when loading the real avatar fails, and its own errors are swallowed.
     */
    private void showDefaultAvatar() {
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vacio);
            int borderColor = getResources().getColor(R.color.colorAccent2);
            int strokeWidth = (int) getContext().getResources().getDimension(R.dimen.avatar_circle);
            int avatarSize = ToolbarHelper.dpToPx(64.0f, getContext());
            Bitmap resized = ImageUtils.scaleBitmap(bitmap, avatarSize, avatarSize);
            Bitmap roundBitmap = ImageUtils.toCircleBitmap(getContext(), resized, borderColor, strokeWidth);
            avatarView.setImageBitmap(roundBitmap);
        } catch (Exception e) {}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Must match the request code passed to startActivityForResult in
            // showAvatarCameraDialog.
            final int CAMERA_REQUEST = 1995;
            if (requestCode == CAMERA_REQUEST && resultCode == MainChatActivity.RESULT_OK) {
                try {
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        // An image-capture intent started without an output location returns a
                        // small bitmap in the "data" extra, which is what is read here.
                        Bitmap original = (Bitmap) extras.get("data");
                        original = ImageUtils.rotateIfNeeded(original);
                        // Width and height are read from the rotated bitmap before it is
                        // compressed. All three steps are applied in this order before the upload.
                        original = ImageUtils.saveThumbnail(ImageUtils.compress(original), original.getWidth(), original.getHeight(), 128, 128);
                        // The anonymous callback can only capture an effectively final local, and
                        // original is reassigned above, so a final copy is taken.
                        final Bitmap fResized = original;
                        AvatarCache.uploadAvatar(SessionStore.getUserId(), original, new ChatCallback() {
                            @Override
                            public boolean onFailure() { return false; }

                            @Override
                            public void onSuccess() {
                                AvatarCache.loadAvatarDrawable(getContext(), SessionStore.getUserId(), true);
                                try {
                                    // The locally prepared bitmap is shown, not the drawable that
                                    // loadAvatarDrawable returns.
                                    setAvatar(fResized);
                                } catch (Exception e) {}
                            }
                        });
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
            // Must match the request code passed to startActivityForResult in
            // showAvatarGalleryDialog.
            final int SELECT_FILE = 1994;
            if (requestCode == SELECT_FILE && resultCode == MainChatActivity.RESULT_OK) {
                // A picker that returns OK without data has no URI to open, so the method stops
                // here.
                if (data == null) {
                    return;
                }
                try {
                    // A missing file raises FileNotFoundException, which is printed. Other
                    // failures, including a null stream or a bitmap that cannot be decoded, fall
                    // to the outer catch and are dropped.
                    InputStream in = getContext().getContentResolver().openInputStream(data.getData());
                    Bitmap galleryBitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    galleryBitmap = ImageUtils.rotateIfNeeded(galleryBitmap);
                    galleryBitmap = ImageUtils.saveThumbnail(ImageUtils.compress(galleryBitmap), galleryBitmap.getWidth(), galleryBitmap.getHeight(), 128, 128);
                    final Bitmap fResized = galleryBitmap;
                    AvatarCache.uploadAvatar(SessionStore.getUserId(), galleryBitmap, new ChatCallback() {
                        @Override
                        public boolean onFailure() { return false; }

                        @Override
                        public void onSuccess() {
                            AvatarCache.loadAvatarDrawable(getContext(), SessionStore.getUserId(), true);
                            try {
                                setAvatar(fResized);
                            } catch (Exception e) {}
                        }
                    });
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        // This method has no try block, so a null activity or a failure in the database lookup
        // propagates out of onResume.
        MainChatActivity main = (MainChatActivity) getActivity();
        ChatDatabase db = ChatDatabase.getInstance(getContext());
        main.setTitle(db.getUsername());
        main.updateToolbarForFragment();
        // The avatar is redrawn on each resume, so a change made while the fragment was hidden is
        // picked up.
        reloadMessages();
    }

    @Override
    public void reloadMessages() {
        try {
            String userId = SessionStore.getUserId();
            // With an empty user id nothing is drawn and the current image stays. A null id throws
            // here and ends in showDefaultAvatar.
            if (!userId.equals("")) {
                Resources r = getResources();
                Drawable avatarDrawable = AvatarCache.loadAvatarDrawable(getContext(), userId, true);
                boolean isDefaultAvatar = AvatarCache.isDefaultAvatar(getContext(), userId);
                // A cached avatar is used only if it exists and is not the default; otherwise the
                // bundled image is used. A cached drawable that is not a BitmapDrawable makes the
                // cast throw, which also ends in showDefaultAvatar.
                Bitmap avatarBitmap = (avatarDrawable != null && !isDefaultAvatar) ? ((BitmapDrawable) avatarDrawable).getBitmap() : BitmapFactory.decodeResource(r, R.drawable.vacio);
                setAvatar(avatarBitmap);
            }
        } catch (Exception e) {
            try {
                showDefaultAvatar();
            } catch (Exception ee) {}
        }
    }

    public void showAvatarCameraDialog() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(getString(R.string.avatar));
            dialog.setMessage(getString(R.string.avatarchange));
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                        // The capture activity starts only if some app can handle the intent;
                        // otherwise the dialog just closes.
                        if (cameraIntent.resolveActivity(getContext().getPackageManager()) != null) {
                            startActivityForResult(cameraIntent, 1995);
                        }
                    } catch (Exception e) {}
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {}
    }

    public void showAvatarGalleryDialog() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(getString(R.string.avatar));
            dialog.setMessage(getString(R.string.avatarchange));
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_PICK);
                    // The chooser wraps an image pick. Its result comes back to onActivityResult
                    // with request code 1994.
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.selectfile)), 1994);
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {}
    }

    public void showAvatarClearDialog() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(getString(R.string.avatar));
            dialog.setMessage(getString(R.string.avatarclear));
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog closes before the delete starts. On failure the current avatar
                    // stays.
                    dialog.dismiss();
                    AvatarCache.deleteAvatar(SessionStore.getUserId(), new ChatCallback() {
                        @Override
                        public boolean onFailure() { return false; }

                        @Override
                        public void onSuccess() {
                            AvatarCache.loadAvatarDrawable(getContext(), SessionStore.getUserId(), true);
                            Bitmap d = BitmapFactory.decodeResource(getResources(), R.drawable.vacio);
                            // On success the image is reset to the bundled default through
                            // toRounded, not through setAvatar's scale-and-border steps.
                            avatarView.setImageBitmap(ImageUtils.toRounded(getContext(), d));
                        }
                    });
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {}
    }

}
