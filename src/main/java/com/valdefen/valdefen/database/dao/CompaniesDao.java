/*
 * Storage contract for companies: insert, update and delete by id, check existence, clear
 * everything, and list either all, unsynchronized, or per-category companies.
 */
package com.valdefen.valdefen.database.dao;

import com.valdefen.valdefen.objects.company.Company;
import com.valdefen.valdefen.objects.company.CompanyList;

public interface CompaniesDao {
    long insertCompany(Company company);

    int updateCompany(Company company);

    boolean isCompanyExisting(int id);

    int deleteCompany(int id);

    int deleteCompanies();

    CompanyList getCompanies(boolean onlyNotSynchronized);

    CompanyList getCompanies(int categoryId);
}
