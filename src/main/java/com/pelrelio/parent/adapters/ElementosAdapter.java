package com.pelrelio.parent.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.ontab.R;

import java.util.ArrayList;

///Adaptador para el listado simplificado de elementos
public class ElementosAdapter extends ArrayAdapter<Elementos>{
    private ArrayList<Integer> iconResIds = new ArrayList<>();
    /**
     * How the rows are drawn: 0 (the two-argument form), 11 and 12 are list rows; 3, 4, 5, 10 and
     * 14 are grid tiles, marked active when the count is 10 and disabled when the item is. Mode 12
     * rows show the current choice (count 1) with a ticked box and the others (count 0) empty.
     */
    private int mode;
    public ElementosAdapter(Context context, ArrayList<Elementos> elementos) {
        this(context, elementos, 0);
    }
    public ElementosAdapter(Context context, ArrayList<Elementos> elementos, int mode) {
        super(context, 0, elementos);
        this.mode = mode;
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
        Elementos elemento = getItem(position);
        SparseBooleanArray mChecked = new SparseBooleanArray();
        //Comprueba si existe una vista existente que estamos reutilizando, de lo contrario inicializa la vista
        ElementoViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ElementoViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(isList() ? R.layout.listamenu_check2 : R.layout.listamenu_tile, parent, false);
            // Búsqueda en la convertView (la vista de la fila de la lista)
            viewHolder.txtOpc2 = convertView.findViewById(R.id.txtOpc2);
            convertView.setTag(viewHolder); // guardamos el `viewHolder` en la vista
        } else {
            viewHolder = (ElementoViewHolder) convertView.getTag();
        }

        ImageView imgLogo=convertView.findViewById(R.id.imgLogo);
        // The getType() resource is shown first and recorded in the help_show_item tag. A non-null getIcon()
        // then replaces the image but not the tag, so the tag always names the getType() resource.
        imgLogo.setImageResource(elemento.getType());
        //associate ImageView with its icon resource
        imgLogo.setTag(R.id.help_show_item, elemento.getType());
        if (elemento.getIcon()!=null){//icono del objeto si existe
            imgLogo.setImageDrawable(elemento.getIcon());
        }

        iconResIds.contains(elemento.getType());
        viewHolder.txtOpc2.setText(elemento.getLabel());

        // Reset on every bind so a recycled row that had getCount() equal to 11 does not keep the grey
        // color, the disabled background or the italic font.
        viewHolder.txtOpc2.setTextColor(parent.getContext().getResources().getColor(R.color.black));
        convertView.setBackgroundResource(isList() ? 0 : R.drawable.tile_background);
        viewHolder.txtOpc2.setTypeface(Typeface.DEFAULT);
        // getCount() has one value per row, so at most one of these branches applies. Other values keep
        // the checkmark left by the recycled view.
        if (elemento.getCount()==6){
            viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_checkbox);
            viewHolder.txtOpc2.setChecked(false);
        }
        else if (elemento.getCount()==5){
            viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_checkedbox);
            viewHolder.txtOpc2.setChecked(true);
        }

        if (elemento.getCount()==4){//BLOQUEADO
            viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_https_black_24dp);
            viewHolder.txtOpc2.setChecked(false);
        }
        else if (elemento.getCount()==3){//DESBLOQUEADO
            viewHolder.txtOpc2.setCheckMarkDrawable(R.drawable.ic_lock_open_black_24dp);
            viewHolder.txtOpc2.setChecked(true);
        }
        //opciones deshabilitadas
        if (elemento.getCount()==11){//DESHABILITADO
            convertView.setBackgroundResource(R.drawable.layerlist_disabled);
            imgLogo.setImageResource(R.drawable.vacio);
            //associate ImageView with its icon resource
            imgLogo.setTag(R.id.help_show_item, R.drawable.vacio);
            viewHolder.txtOpc2.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
            viewHolder.txtOpc2.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular),Typeface.ITALIC));
        }
        if (mode == 12) {
            viewHolder.txtOpc2.setCheckMarkDrawable(elemento.getCount() == 1 ? R.drawable.ic_checkedbox : R.drawable.ic_checkbox);
            viewHolder.txtOpc2.setChecked(elemento.getCount() == 1);
        }
        if (!isList()) {
            convertView.setEnabled(elemento.isEnabled());
            convertView.setActivated(elemento.getCount() == 10);
        }
        return convertView;
    }

    private boolean isList() {
        return mode == 0 || mode == 11 || mode == 12;
    }
}
