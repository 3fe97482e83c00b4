/*
 * Plain holder for one phone contact entry, with all nine fields, flags included, kept as Strings.
 */
package com.lorbetra.swaponceandroid.views;

public class ContactDetail
{
    public String id;
    public String  card_id;
    public String prefix_code;
    public String phone_code;
    public String number;
    public String on_whatsapp;
    public String on_viber;
    public String type;
    public String label;
}
