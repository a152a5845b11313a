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

import c.h.e.c.f_2;

import com.pelrelio.familychat.crypto.ImageUtils;
import com.pelrelio.familychat.service.AvatarCache;
import com.pelrelio.ontab.R;

import java.util.ArrayList;

///Adaptador para el listado avanzado de opciones
public class AdvancedOptionsAdapter extends ArrayAdapter<AdvancedOtherParentOptions>{

    /**
     * Rows are inflated in getView, so the resource id passed to the superclass is 0.
     */
    public AdvancedOptionsAdapter(Context context, ArrayList<AdvancedOtherParentOptions> elemento) {
        super(context, 0, elemento);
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
        AdvancedOtherParentOptions mOptions = getItem(position);
        SparseBooleanArray mChecked = new SparseBooleanArray();
        //Comprueba si existe una vista existente que estamos reutilizando, de lo contrario inicializa la vista
        AdvancedOptionsViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new AdvancedOptionsViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.listamenu_checkadvancedparent, parent, false);
            // Búsqueda en la convertView (la vista de la fila de la lista)
            viewHolder.txtOpc2 = (CheckedTextView) convertView.findViewById(R.id.txtOpc2);
            viewHolder.txtDetails = (CheckedTextView) convertView.findViewById(R.id.txtDetails);
            convertView.setTag(viewHolder); // guardamos el `viewHolder` en la vista
        } else {
            viewHolder = (AdvancedOptionsViewHolder) convertView.getTag();
        }

        ImageView mIma=(ImageView)convertView.findViewById(R.id.imgLogo);
        // A cached avatar for m() takes priority over both the k() drawable and the g() resource.
        Drawable d= AvatarCache.loadAvatarDrawable(convertView.getContext(),mOptions.m(),true);

        // Without an avatar, the drawable from k() wins over the resource id from g(). The
        // help_show_item tag is written only in the g() case.
        if (d==null){
            if (mOptions.k()!=null) mIma.setImageDrawable(mOptions.k());
            else {
                mIma.setImageResource(mOptions.g());
                mIma.setTag(R.id.help_show_item, mOptions.g());
            }
        }
        else mIma.setImageBitmap(ImageUtils.toRounded(getContext(),((BitmapDrawable) d).getBitmap()));
        viewHolder.txtDetails.setText(mOptions.j());
        viewHolder.txtOpc2.setText(mOptions.l());

        // Reset to black on every bind because a recycled row may still carry the grey of a row
        // whose f() was 11.
        viewHolder.txtOpc2.setTextColor(parent.getContext().getResources().getColor(R.color.black));
        // f() holds one value per row, so at most one of the checkmark branches below takes
        // effect. Values other than 0, 1, 3, 4, 5 and 6 keep the checkmark and checked state of
        // the recycled view.
        if (mOptions.f()==6){
            viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_checkbox);
            viewHolder.txtOpc2.setChecked(false);
        }
        else if (mOptions.f()==5){
            viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_checkedbox);
            viewHolder.txtOpc2.setChecked(true);
        }

        if (mOptions.f()==4){//BLOQUEADO
            viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_https_black_24dp);
            viewHolder.txtOpc2.setChecked(false);
        }
        else if (mOptions.f()==3){//DESBLOQUEADO
            viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_lock_open_black_24dp);
            viewHolder.txtOpc2.setChecked(true);
        }

        // Labels are matched by their displayed string, so renaming or translating any of these
        // seven resources moves that row between the checkbox and the activated icons. l() must be
        // non-null whenever f() is 1 or 0.
        if (mOptions.f()==1){//HABILITADO
            //estas opciones muestran casilla en lugar del icono de activado
            if (mOptions.l().equals(getContext().getString(R.string.permitirentrantes))||
                    mOptions.l().equals(getContext().getString(R.string.permitirsalientes))||
                    mOptions.l().equals(getContext().getString(R.string.permitirtodoent))||
                    mOptions.l().equals(getContext().getString(R.string.bloquewhitelistent))||
                    mOptions.l().equals(getContext().getString(R.string.bloqueoblacklistent))||
                    mOptions.l().equals(getContext().getString(R.string.horario))||
                    mOptions.l().equals(getContext().getString(R.string.contestame)))
            {
                viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_checkedbox);
                viewHolder.txtOpc2.setChecked(false);
            }
            else {
                viewHolder.txtOpc2.setChecked(true);
                viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.activated);
            }
        }
        else if (mOptions.f()==0){//DESHABILITADO
            if (mOptions.l().equals(getContext().getString(R.string.permitirentrantes))||
                    mOptions.l().equals(getContext().getString(R.string.permitirsalientes))||
                    mOptions.l().equals(getContext().getString(R.string.permitirtodoent))||
                    mOptions.l().equals(getContext().getString(R.string.bloquewhitelistent))||
                    mOptions.l().equals(getContext().getString(R.string.bloqueoblacklistent))||
                    mOptions.l().equals(getContext().getString(R.string.horario))||
                    mOptions.l().equals(getContext().getString(R.string.contestame)))
            {
                viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_checkbox);
                viewHolder.txtOpc2.setChecked(true);
            }
            else {
                viewHolder.txtOpc2.setChecked(false);
                viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.desactivated);
            }
        }

        //opciones deshabilitadas
        if (mOptions.f()==11){//DESHABILITADO
            convertView.setBackgroundResource(R.drawable.layerlist_disabled);
            mIma.setImageResource(R.drawable.vacio);
            //associate ImageView with its icon resource
            mIma.setTag(R.id.help_show_item, R.drawable.vacio);
            viewHolder.txtOpc2.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
            viewHolder.txtOpc2.setTypeface(Typeface.create(f_2.a(getContext(), R.font.barlow_regular),Typeface.ITALIC));
        }

        return convertView;
    }
}
