/*
 * Plain holder for one card's details, where every field is a public String except
 * contact_numbers, which nests ContactDetail entries.
 */
package com.lorbetra.swaponceandroid.views;

import java.util.List;

public class MyCardDetail
{
    public String email;
    public String searchable;
    public String job_title;
    public String website;
    public String name;
    public String label;
    public String flat_number;
    public String address_1;
    public String address_second_line;
    public String town_city;
    public String post_code;
    public String industry;
    public String country_id;
    public String phone_code;
    /**
     * Coordinates are held as text, so they must be parsed to numbers before any map use.
     */
    public String approx_latitude;
    public String approx_longitude;
    public String viewable;
    public String file_id;
    public String mime_type;
    public String image_name;
    public String image_data;
    /**
     * With no initializer this stays null until assigned, so check before iterating.
     */
    public List<ContactDetail> contact_numbers;
    public String card_id;
    public String card_detail_id;
    public String county_state;
    public String country_name;
    /**
     * Totals are strings too, so parse them before arithmetic or numeric sorting.
     */
    public String total_recommendations;
    public String total_connections;
    public String total_notes;
    public String card_level;
    public String approx_location;
}
