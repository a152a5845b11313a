package com.pelrelio.parent.advanced;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import c.h.e.c.f_2;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

///Adaptador para el listado simplificado de elementos
public class ElementosAdapter extends ArrayAdapter<Elementos>{
    private ArrayList<Integer> iconResIds = new ArrayList<>();
    public ElementosAdapter(Context context, ArrayList<Elementos> elemento) {
        super(context, 0, elemento);
        iconResIds.add(R.drawable.ic_settings_disabled_black_24dp);
        iconResIds.add(R.drawable.ic_info_outline_black_24dp);
    }

    /**
     * Only the check text is cached; the ImageView is looked up again on every bind.
     */
    private static class ElementoViewHolder {
        CheckedTextView txtOpc2;
    }
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Obtenemos el elemento de datos para esta posición
        Elementos mElementos = getItem(position);
        SparseBooleanArray mChecked = new SparseBooleanArray();
        //Comprueba si existe una vista existente que estamos reutilizando, de lo contrario inicializa la vista
        ElementoViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ElementoViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.listamenu_check2, parent, false);
            // Búsqueda en la convertView (la vista de la fila de la lista)
            viewHolder.txtOpc2 = (CheckedTextView) convertView.findViewById(R.id.txtOpc2);
            convertView.setTag(viewHolder); // guardamos el `viewHolder` en la vista
        } else {
            viewHolder = (ElementoViewHolder) convertView.getTag();
        }

        ImageView mIma=(ImageView)convertView.findViewById(R.id.imgLogo);
        // The k() resource is shown first and recorded in the help_show_item tag. A non-null g()
        // then replaces the image but not the tag, so the tag always names the k() resource.
        mIma.setImageResource(mElementos.k());
        //associate ImageView with its icon resource
        mIma.setTag(R.id.help_show_item, mElementos.k());
        if (mElementos.g()!=null){//icono del objeto si existe
            mIma.setImageDrawable(mElementos.g());
        }

        iconResIds.contains(mElementos.k());
        viewHolder.txtOpc2.setText(mElementos.l());

        // Reset on every bind so a recycled row that had f() equal to 11 does not keep the grey
        // color.
        viewHolder.txtOpc2.setTextColor(parent.getContext().getResources().getColor(R.color.black));
        // f() has one value per row, so at most one of these branches applies. Other values keep
        // the checkmark left by the recycled view.
        if (mElementos.f()==6){
            viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_checkbox);
            viewHolder.txtOpc2.setChecked(false);
        }
        else if (mElementos.f()==5){
            viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_checkedbox);
            viewHolder.txtOpc2.setChecked(true);
        }

        if (mElementos.f()==4){//BLOQUEADO
            viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_https_black_24dp);
            viewHolder.txtOpc2.setChecked(false);
        }
        else if (mElementos.f()==3){//DESBLOQUEADO
            viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_lock_open_black_24dp);
            viewHolder.txtOpc2.setChecked(true);
        }
        //opciones deshabilitadas
        if (mElementos.f()==11){//DESHABILITADO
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
