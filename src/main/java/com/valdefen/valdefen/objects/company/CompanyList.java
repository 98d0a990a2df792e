/*
 * Holds Company objects in a linked list, created empty or parsed from a JSON array. The getter
 * exposes the live list.
 */
package com.valdefen.valdefen.objects.company;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

public class CompanyList {
    private LinkedList<Company> companies;

    public CompanyList()
    {
        companies = new LinkedList<>();
    }

    public CompanyList(JSONArray jsonArray)
    {
        if(jsonArray != null)
        {
            // The try spans the whole loop, so parsing stops at the first JSONException and keeps
            // the entries already added. A null array leaves the list null.
            try
            {
                companies = new LinkedList<>();
                for(int i = 0; i < jsonArray.length(); i++)
                {
                    companies.add(new Company(jsonArray.getJSONObject(i)));
                }
            }catch (JSONException je)
            {

            }
        }
    }

    public LinkedList<Company> getCompanyList(){return companies;}

    public Company getCompany(int index){return companies.get(index);}

    public void addCompany(Company company){companies.add(company);}

    public int size(){return companies.size();}
}
