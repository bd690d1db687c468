/*
 * Binds each Appointment in a list shared with the hosting screen to a row showing its title,
 * formatted date and time, a category icon and a completed style, and attaches a popup menu to
 * edit, complete or delete it. The list is held by reference, so its owner refills it and calls
 * notifyDataSetChanged; this adapter never adds or removes rows itself. Menu actions write through
 * databaseHelper. When the context is a Dashboard, they then call its refreshAppointments so the
 * rows and the calendar dots are read from the database again.
 */
package com.quanetro.appointmentmanager.Dashboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetro.appointmentmanager.Dashboard.database.databaseHelper;
import com.quanetro.appointmentmanager.Dashboard.model.Appointment;
import com.quanetro.appointmentmanager.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AppointmentAdapter
        extends RecyclerView.Adapter<AppointmentAdapter.ViewHolder> {

    /**
     * Same list object the caller passed in. Its owner changes the contents and must notify the
     * adapter, because getItemCount and onBindViewHolder read it directly.
     */
    private final ArrayList<Appointment> appointments;
    /**
     * Used to build the popup menu and the confirm dialog and to start the edit screen; when it is
     * a Dashboard it is also called back after a change.
     */
    private final Context context;

    public AppointmentAdapter(Context context,
                              ArrayList<Appointment> appointments) {

        this.context = context;
        this.appointments = appointments;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches row views itself.
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.appointment_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        Appointment appointment =
                appointments.get(position);

        holder.txtTitle.setText(appointment.getTitle());

        // getDateTime holds epoch milliseconds. One Date feeds both device-locale formats: an
        // abbreviated month, two-digit day and year, then 12-hour time with an AM/PM marker.
        Date date = new Date(appointment.getDateTime());

        SimpleDateFormat dateFormat =
                new SimpleDateFormat("MMM dd, yyyy",
                        Locale.getDefault());

        SimpleDateFormat timeFormat =
                new SimpleDateFormat("hh:mm a",
                        Locale.getDefault());

        holder.txtDate.setText(dateFormat.format(date));
        holder.txtTime.setText(timeFormat.format(date));


        String category = appointment.getCategory();

        // A switch on a null String throws NullPointerException, so a missing category becomes
        // empty and falls through to the default icon.
        if (category == null) {
            category = "";
        }

        // Matching is case-insensitive, so "Doctor" and "DOCTOR" both pick the doctor icon;
        // "attorney" maps to the lawyer image and any unlisted value to the other image.
        switch (category.toLowerCase()) {

            case "business":
                holder.imgType.setImageResource(R.drawable.business);
                break;

            case "doctor":
                holder.imgType.setImageResource(R.drawable.doctor);
                break;

            case "dentist":
                holder.imgType.setImageResource(R.drawable.dentist);
                break;

            case "meeting":
                holder.imgType.setImageResource(R.drawable.meeting);
                break;

            case "attorney":
                holder.imgType.setImageResource(R.drawable.lawyer);
                break;

            case "personal":
                holder.imgType.setImageResource(R.drawable.personal);
                break;

            case "school":
                holder.imgType.setImageResource(R.drawable.school);
                break;

            default:
                holder.imgType.setImageResource(R.drawable.other);
                break;
        }

        // Both branches set alpha and strike-through explicitly because holders are recycled: a
        // row once bound to a completed appointment would otherwise keep its faded, struck-out
        // look.
        if (appointment.isCompleted()) {

            holder.itemView.setAlpha(0.5f);

            // OR adds the strike-through bit and keeps the other paint flags; the else branch
            // clears only that bit with AND NOT.
            holder.txtTitle.setPaintFlags(
                    holder.txtTitle.getPaintFlags()
                            | Paint.STRIKE_THRU_TEXT_FLAG);

        } else {

            holder.itemView.setAlpha(1f);

            holder.txtTitle.setPaintFlags(
                    holder.txtTitle.getPaintFlags()
                            & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // The listener captures this appointment and holder and is replaced on every bind, so it
        // acts on the item most recently bound to this row.
        holder.btnMore.setOnClickListener(v -> {

            PopupMenu menu =
                    new PopupMenu(context, holder.btnMore);

            menu.getMenuInflater()
                    .inflate(R.menu.menu_appointment,
                            menu.getMenu());

            // A completed item keeps the menu entry but has it disabled and retitled, so it cannot
            // be marked twice.
            if (appointment.isCompleted()) {

                menu.getMenu()
                        .findItem(R.id.mnuComplete)
                        .setEnabled(false);

                menu.getMenu()
                        .findItem(R.id.mnuComplete)
                        .setTitle("Completed");
            }

            menu.show();

            menu.setOnMenuItemClickListener(item -> {

                int id = item.getItemId();

                /*
                ===============================
                EDIT
                ===============================
                 */

                if (id == R.id.mnuEdit) {

                    // Only the id is passed, under the "APPOINTMENT_ID" key.
                    Intent intent =
                            new Intent(context,
                                    AddAppointment.class);

                    intent.putExtra(
                            "APPOINTMENT_ID",
                            appointment.getId());

                    context.startActivity(intent);

                    return true;
                }

                /*
                ===============================
                COMPLETE
                ===============================
                 */

                if (id == R.id.mnuComplete) {

                    // Order matters. The database is updated first, then the in-memory flag so
                    // this row redraws faded at once, and then a full reload runs through the
                    // Dashboard if that is the context.
                    databaseHelper db =
                            new databaseHelper(context);

                    db.markCompleted(
                            appointment.getId());

                    appointment.setCompleted(true);

                    notifyItemChanged(
                            holder.getAdapterPosition());

                    if (context instanceof Dashboard) {

                        ((Dashboard) context)
                                .refreshAppointments();
                    }

                    return true;
                }

                /*
                ===============================
                DELETE
                ===============================
                 */

                if (id == R.id.mnuDelete) {

                    // Nothing is deleted until the user confirms; Cancel has no listener and only
                    // dismisses the dialog. The row disappears only through the Dashboard reload,
                    // since the list is not changed here.
                    new AlertDialog.Builder(context)

                            .setTitle("Delete Appointment")

                            .setMessage(
                                    "Are you sure you want " +
                                            "to delete this appointment?\n\n" +
                                            "This action cannot be undone."
                            )

                            .setPositiveButton(
                                    "Delete",
                                    (dialog, which) -> {

                                        databaseHelper db =
                                                new databaseHelper(context);

                                        db.deleteAppointment(
                                                appointment.getId());

                                        if (context instanceof Dashboard) {

                                            ((Dashboard) context)
                                                    .refreshAppointments();
                                        }
                                    }
                            )

                            .setNegativeButton(
                                    "Cancel",
                                    null
                            )

                            .show();

                    return true;
                }

                // Any other item id is reported as not handled.
                return false;
            });

        });
    }

    @Override
    public int getItemCount() {

        return appointments.size();
    }

    /**
     * Finds the row's child views once per inflated row, so binding does not repeat findViewById.
     */
    public static class ViewHolder
            extends RecyclerView.ViewHolder {

        ImageView imgType;
        TextView txtTitle;
        TextView txtDate;
        TextView txtTime;
        ImageButton btnMore;

        public ViewHolder(@NonNull View itemView) {

            super(itemView);

            imgType =
                    itemView.findViewById(R.id.imgType);

            txtTitle =
                    itemView.findViewById(R.id.txtTitle);

            txtDate =
                    itemView.findViewById(R.id.txtDate);

            txtTime =
                    itemView.findViewById(R.id.txtTime);

            btnMore =
                    itemView.findViewById(R.id.btnMore);
        }
    }
}
