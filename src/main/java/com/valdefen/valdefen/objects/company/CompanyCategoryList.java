/*
 * Holds CompanyCategory objects in a linked list, created empty or parsed from a JSON array, with
 * indexed read, append and size. The getter exposes the live list.
 */
package com.valdefen.valdefen.objects.company;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

public class CompanyCategoryList
{
    private LinkedList<CompanyCategory> companyCategories;

    public CompanyCategoryList()
    {
        companyCategories = new LinkedList<>();
    }

    public CompanyCategoryList(JSONArray jsonArray)
    {
        if(jsonArray != null)
        {
            // One try wraps the whole loop, so the first JSONException stops parsing: earlier
            // categories stay and later ones are lost. A null array leaves the list null.
            try
            {
                companyCategories = new LinkedList<>();
                for(int i = 0; i < jsonArray.length(); i++)
                {
                    companyCategories.add(new CompanyCategory(jsonArray.getJSONObject(i)));
                }
            }catch (JSONException je)
            {

            }
        }
    }

    public LinkedList<CompanyCategory> getCompanyCategoryList(){return companyCategories;}

    public CompanyCategory getCompanyCategory(int index){return companyCategories.get(index);}

    public void addCompanyCategory(CompanyCategory category){companyCategories.add(category);}

    public int size(){return companyCategories.size();}
}
