package com.pelrelio.parent.advanced;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.familychat.crypto.ImageUtils;
import com.pelrelio.familychat.service.AvatarCache;
import com.pelrelio.ontab.R;

import java.util.ArrayList;

///Adaptador para el listado avanzado de opciones
public class AdvancedOptionsAdapter extends ArrayAdapter<AdvancedOtherParentOptions>{

    /**
     * Rows are inflated in getView, so the resource id passed to the superclass is 0.
     */
    public AdvancedOptionsAdapter(Context context, ArrayList<AdvancedOtherParentOptions> options) {
        super(context, 0, options);
    }

    /**
     * Caches the two text views of a row so recycled rows skip findViewById; the ImageView is
     * still looked up on every bind.
     */
    private static class AdvancedOptionsViewHolder {
        CheckedTextView txtOpc2;
        CheckedTextView txtDetails;
    }
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Obtenemos el elemento de datos para esta posición
        AdvancedOtherParentOptions option = getItem(position);
        SparseBooleanArray mChecked = new SparseBooleanArray();
        //Comprueba si existe una vista existente que estamos reutilizando, de lo contrario inicializa la vista
        AdvancedOptionsViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new AdvancedOptionsViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.listamenu_checkadvancedparent, parent, false);
            // Búsqueda en la convertView (la vista de la fila de la lista)
            viewHolder.txtOpc2 = convertView.findViewById(R.id.txtOpc2);
            viewHolder.txtDetails = convertView.findViewById(R.id.txtDetails);
            convertView.setTag(viewHolder); // guardamos el `viewHolder` en la vista
        } else {
            viewHolder = (AdvancedOptionsViewHolder) convertView.getTag();
        }

        ImageView imgLogo=convertView.findViewById(R.id.imgLogo);
        // A cached avatar for getTitle() takes priority over both the getIcon() drawable and the getType() resource.
        Drawable avatar= AvatarCache.loadAvatarDrawable(convertView.getContext(),option.getTitle(),true);

        // Without an avatar, the drawable from getIcon() wins over the resource id from getType(). The
        // help_show_item tag is written only in the getType() case.
        if (avatar==null){
            if (option.getIcon()!=null) imgLogo.setImageDrawable(option.getIcon());
            else {
                imgLogo.setImageResource(option.getType());
                imgLogo.setTag(R.id.help_show_item, option.getType());
            }
        }
        else imgLogo.setImageBitmap(ImageUtils.toRounded(getContext(),((BitmapDrawable) avatar).getBitmap()));
        viewHolder.txtDetails.setText(option.getDescription());
        viewHolder.txtOpc2.setText(option.getSubtitle());

        // Reset on every bind because a recycled row may still carry the grey, the disabled
        // background and the italic font of a row whose getCount() was 11.
        viewHolder.txtOpc2.setTextColor(parent.getContext().getResources().getColor(R.color.black));
        convertView.setBackgroundResource(0);
        viewHolder.txtOpc2.setTypeface(Typeface.DEFAULT);
        // getCount() holds one value per row, so at most one of the checkmark branches below takes
        // effect. Values other than 0, 1, 3, 4, 5 and 6 keep the checkmark and checked state of
        // the recycled view.
        if (option.getCount()==6){
            viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_checkbox);
            viewHolder.txtOpc2.setChecked(false);
        }
        else if (option.getCount()==5){
            viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_checkedbox);
            viewHolder.txtOpc2.setChecked(true);
        }

        if (option.getCount()==4){//BLOQUEADO
            viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_https_black_24dp);
            viewHolder.txtOpc2.setChecked(false);
        }
        else if (option.getCount()==3){//DESBLOQUEADO
            viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_lock_open_black_24dp);
            viewHolder.txtOpc2.setChecked(true);
        }

        // Labels are matched by their displayed string, so renaming or translating any of these
        // seven resources moves that row between the checkbox and the activated icons. getSubtitle() must be
        // non-null whenever getCount() is 1 or 0.
        if (option.getCount()==1){//HABILITADO
            //estas opciones muestran casilla en lugar del icono de activado
            if (option.getSubtitle().equals(getContext().getString(R.string.permitirentrantes))||
                    option.getSubtitle().equals(getContext().getString(R.string.permitirsalientes))||
                    option.getSubtitle().equals(getContext().getString(R.string.permitirtodoent))||
                    option.getSubtitle().equals(getContext().getString(R.string.bloquewhitelistent))||
                    option.getSubtitle().equals(getContext().getString(R.string.bloqueoblacklistent))||
                    option.getSubtitle().equals(getContext().getString(R.string.horario))||
                    option.getSubtitle().equals(getContext().getString(R.string.contestame)))
            {
                viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_checkedbox);
                viewHolder.txtOpc2.setChecked(true);
            }
            else {
                viewHolder.txtOpc2.setChecked(true);
                viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.activated);
            }
        }
        else if (option.getCount()==0){//DESHABILITADO
            if (option.getSubtitle().equals(getContext().getString(R.string.permitirentrantes))||
                    option.getSubtitle().equals(getContext().getString(R.string.permitirsalientes))||
                    option.getSubtitle().equals(getContext().getString(R.string.permitirtodoent))||
                    option.getSubtitle().equals(getContext().getString(R.string.bloquewhitelistent))||
                    option.getSubtitle().equals(getContext().getString(R.string.bloqueoblacklistent))||
                    option.getSubtitle().equals(getContext().getString(R.string.horario))||
                    option.getSubtitle().equals(getContext().getString(R.string.contestame)))
            {
                viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_checkbox);
                viewHolder.txtOpc2.setChecked(false);
            }
            else {
                viewHolder.txtOpc2.setChecked(false);
                viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.desactivated);
            }
        }

        //opciones deshabilitadas
        if (option.getCount()==11){//DESHABILITADO
            convertView.setBackgroundResource(R.drawable.layerlist_disabled);
            imgLogo.setImageResource(R.drawable.vacio);
            //associate ImageView with its icon resource
            imgLogo.setTag(R.id.help_show_item, R.drawable.vacio);
            viewHolder.txtOpc2.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
            viewHolder.txtOpc2.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular),Typeface.ITALIC));
        }

        return convertView;
    }
}
