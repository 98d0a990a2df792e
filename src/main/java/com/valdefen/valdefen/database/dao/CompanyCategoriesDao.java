/*
 * Storage contract for company categories, shaped like the companies one: insert, update,
 * existence check and deletion by id, clearing all, and reading one category or the full list.
 */
package com.valdefen.valdefen.database.dao;

import com.valdefen.valdefen.objects.company.CompanyCategory;
import com.valdefen.valdefen.objects.company.CompanyCategoryList;

public interface CompanyCategoriesDao {
    long insertCompanyCategory(CompanyCategory category);

    int updateCompanyCategory(CompanyCategory category);

    boolean isCompanyCategoryExisting(int id);

    int deleteCompanyCategory(int id);

    int deleteCompanyCategories();

    CompanyCategoryList getCompanyCategories();

    CompanyCategory getCompanyCategory(int id);
}
