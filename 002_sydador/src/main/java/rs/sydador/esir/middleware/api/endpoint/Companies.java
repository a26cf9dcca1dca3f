/*
 * Searches for companies in three places and merges the results into one list: NBS by company
 * data, NBS by bank account, and the SEF register. searchCompanies first checks the licence and
 * feature, then hands the filter to search. search queries each source that the filter allows, and
 * a failing source only logs a warning. It joins records on a "taxId-registrationId" key, fills
 * budgetId from SEF, and appends SEF-only records. The merged list is sorted and cut to 100
 * entries.
 */
package rs.sydador.esir.middleware.api.endpoint;

import static rs.sydador.esir.middleware.system.Utils.isNullOrEmpty;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.model.efaktura.SefCompanyFilter;
import rs.sydador.esir.middleware.model.efaktura.sef.SefCompany;
import rs.sydador.esir.middleware.model.fis.NbsCompany;
import rs.sydador.esir.middleware.model.fis.NbsCompanyAccount;
import rs.sydador.esir.middleware.model.fis.NbsCompanyAccountFilter;
import rs.sydador.esir.middleware.model.fis.NbsCompanyAccountResult;
import rs.sydador.esir.middleware.model.fis.NbsCompanyFilter;
import rs.sydador.esir.middleware.model.fis.NbsCompanyResult;
import rs.sydador.esir.middleware.model.pos.Company;
import rs.sydador.esir.middleware.model.pos.CompanyFilter;
import rs.sydador.esir.middleware.system.Utils;

@Secured
@Path("/api/companies")
public class Companies {
    private static final Logger logger = LoggerFactory.getLogger(Companies.class);

    /**
     * Injected service context; search reaches NBS through fisService and the SEF register through
     * eFakturaService.
     */
    @Context
    rs.sydador.esir.middleware.system.Context context;

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<Company> searchCompanies(CompanyFilter filter) {
        // Both checks must pass, or the caller gets 403 before any outside service is called.
        if (!context.fisService.hasFeatureExtra() || !context.fisService.isLicensed())
            throw new ForbiddenException();

        return search(filter);
    }

    /**
     * The search of searchCompanies after its licence and feature check: NBS (by company or by
     * bank account) and the SEF register, merged into one list.
     */
    private List<Company> search(CompanyFilter filter) {
        List<Company> companies = new LinkedList<>();
        List<NbsCompany> nbsCompanies = new LinkedList<>();
        List<NbsCompanyAccount> nbsCompanyAccounts = new LinkedList<>();
        List<SefCompany> sefCompanies = new LinkedList<>();
        // The three maps share one key format, "taxId-registrationId", so records from different
        // sources can be matched; for example tax ID 100 and registration 200 give "100-200".
        Map<String, NbsCompany> nbsCompaniesById = new HashMap<>();
        Map<String, NbsCompanyAccount> nbsCompanyAccountsById = new HashMap<>();
        Map<String, SefCompany> sefCompaniesById = new HashMap<>();

        // A bank account must split into exactly three dash-separated parts, or it is cleared on
        // the caller's filter object. "160-12345-67" is kept; "16012345" gives one part and
        // "160-123-" gives two, because split drops the trailing empty string. A cleared account
        // turns the search back into a company search.
        if (!isNullOrEmpty(filter.bankAccount) && filter.bankAccount.split("-").length != 3)
            filter.bankAccount = null;

        // The NBS company search needs a name, tax ID or registration ID, and runs only when no
        // bank account is set; a budgetId alone does not trigger it.
        if ((!isNullOrEmpty(filter.name) || !isNullOrEmpty(filter.taxId) || !isNullOrEmpty(filter.registrationId)) && isNullOrEmpty(filter.bankAccount))
            try {
                logger.debug("Searching NBS (company)");
                NbsCompanyFilter nbsCompanyFilter = new NbsCompanyFilter();
                nbsCompanyFilter.name = filter.name;
                nbsCompanyFilter.taxId = filter.taxId;
                nbsCompanyFilter.registrationId = filter.registrationId;
                NbsCompanyResult nbsResult = context.fisService.nbsSearchCompany(nbsCompanyFilter);
                // Each level of the result may be null. Only entries that have both IDs and
                // companyStatus 3 are kept.
                if (nbsResult != null && nbsResult.data != null && nbsResult.data.companies != null)
                    for (NbsCompany nbsCompany : nbsResult.data.companies)
                        if (!isNullOrEmpty(nbsCompany.taxId) && !isNullOrEmpty(nbsCompany.registrationId) && nbsCompany.companyStatus == 3) {
                            nbsCompanies.add(nbsCompany);
                            // Duplicate keys overwrite the map entry, but the list still keeps
                            // every entry.
                            nbsCompaniesById.put(nbsCompany.taxId + "-" + nbsCompany.registrationId, nbsCompany);
                        }
            } catch (Exception ex) {
                // The exception is swallowed so the other sources still run; a failing service
                // just yields fewer results.
                logger.warn("Exception", ex);
            }

        if (!isNullOrEmpty(filter.bankAccount))
            try {
                logger.debug("Searching NBS (company account)");
                String[] parts = filter.bankAccount.trim().split("-");
                NbsCompanyAccountFilter nbsCompanyAccountFilter = new NbsCompanyAccountFilter();
                // Name and IDs are sent together with the account parts, so NBS can narrow the
                // account match.
                nbsCompanyAccountFilter.name = filter.name;
                nbsCompanyAccountFilter.taxId = filter.taxId;
                nbsCompanyAccountFilter.registrationId = filter.registrationId;
                nbsCompanyAccountFilter.bankCode = parts.length > 0 ? parts[0].trim() : null;
                nbsCompanyAccountFilter.accountNumber = parts.length > 1 ? parts[1].trim() : null;
                nbsCompanyAccountFilter.controlNumber = parts.length > 2 ? parts[2].trim() : null;
                NbsCompanyAccountResult nbsResult = context.fisService.nbsSearchCompanyAccount(nbsCompanyAccountFilter);
                if (nbsResult != null && nbsResult.data != null && nbsResult.data.accounts != null)
                    for (NbsCompanyAccount nbsCompanyAccount : nbsResult.data.accounts)
                        if (!isNullOrEmpty(nbsCompanyAccount.taxId) && !isNullOrEmpty(nbsCompanyAccount.registrationId)) {
                            nbsCompanyAccounts.add(nbsCompanyAccount);
                            nbsCompanyAccountsById.put(nbsCompanyAccount.taxId + "-" + nbsCompanyAccount.registrationId, nbsCompanyAccount);
                        }
            } catch (Exception ex) {
                logger.warn("Exception", ex);
            }

        // SEF is also queried when only budgetId is given. It is skipped whenever a bank account
        // is set, so sefCompanies and nbsCompanyAccounts are never both filled by these searches.
        if ((!isNullOrEmpty(filter.name) || !isNullOrEmpty(filter.taxId) || !isNullOrEmpty(filter.registrationId) || !isNullOrEmpty(filter.budgetId)) && isNullOrEmpty(filter.bankAccount))
            try {
                logger.debug("Searching SEF");
                SefCompanyFilter sefCompanyFilter = new SefCompanyFilter();
                sefCompanyFilter.name = filter.name;
                sefCompanyFilter.taxId = filter.taxId;
                sefCompanyFilter.registrationId = filter.registrationId;
                sefCompanyFilter.budgetId = filter.budgetId;
                // The result replaces the initial empty list. Its entries are keyed on
                // vatRegistrationCode and registrationCode, in the same format as the NBS keys.
                sefCompanies = context.eFakturaService.searchCompanies(sefCompanyFilter);
                for (SefCompany sefCompany : sefCompanies)
                    sefCompaniesById.put(sefCompany.vatRegistrationCode + "-" + sefCompany.registrationCode, sefCompany);
            } catch (Exception ex) {
                logger.warn("Exception", ex);
            }

        // Each kept NBS company becomes one Company; budgetId comes from the matching SEF entry if
        // there is one.
        for (NbsCompany nbsCompany : nbsCompanies) {
            Company company = new Company();
            company.name = nbsCompany.name;
            company.address = nbsCompany.address;
            company.city = nbsCompany.city;
            company.taxId = nbsCompany.taxId;
            company.registrationId = nbsCompany.registrationId;
            SefCompany sefCompany = sefCompaniesById.get(nbsCompany.taxId + "-" + nbsCompany.registrationId);
            // With no SEF match from the main search, one extra SEF call is made per company, by
            // exact tax and registration ID, and its first hit is used. If that call fails,
            // budgetId stays unset.
            if (sefCompany == null) {
                SefCompanyFilter sefCompanyFilter = new SefCompanyFilter();
                sefCompanyFilter.taxId = nbsCompany.taxId;
                sefCompanyFilter.registrationId = nbsCompany.registrationId;
                try {
                    List<SefCompany> sefCompaniesByIds = context.eFakturaService.searchCompanies(sefCompanyFilter);
                    if (sefCompaniesByIds != null && !sefCompaniesByIds.isEmpty())
                        sefCompany = sefCompaniesByIds.get(0);
                } catch (Exception ex) {
                    logger.warn("Exception", ex);
                }
            }
            if (sefCompany != null)
                company.budgetId = sefCompany.budgetCompanyNumber;
            companies.add(company);
        }

        // Account rows are mapped like companies, but name comes from companyName and the account
        // number fills bankAccount.
        for (NbsCompanyAccount nbsCompanyAccount : nbsCompanyAccounts) {
            Company company = new Company();
            company.name = nbsCompanyAccount.companyName;
            company.address = nbsCompanyAccount.address;
            company.city = nbsCompanyAccount.city;
            company.taxId = nbsCompanyAccount.taxId;
            company.registrationId = nbsCompanyAccount.registrationId;
            company.bankAccount = nbsCompanyAccount.account;
            SefCompany sefCompany = sefCompaniesById.get(nbsCompanyAccount.taxId + "-" + nbsCompanyAccount.registrationId);
            if (sefCompany == null) {
                SefCompanyFilter sefCompanyFilter = new SefCompanyFilter();
                sefCompanyFilter.taxId = nbsCompanyAccount.taxId;
                sefCompanyFilter.registrationId = nbsCompanyAccount.registrationId;
                try {
                    List<SefCompany> sefCompaniesByIds = context.eFakturaService.searchCompanies(sefCompanyFilter);
                    if (sefCompaniesByIds != null && !sefCompaniesByIds.isEmpty())
                        sefCompany = sefCompaniesByIds.get(0);
                } catch (Exception ex) {
                    logger.warn("Exception", ex);
                }
            }
            if (sefCompany != null)
                company.budgetId = sefCompany.budgetCompanyNumber;
            companies.add(company);
        }

        // SEF entries are added only when no NBS company has the same key, so a company found in
        // both sources appears once, with its NBS data.
        for (SefCompany sefCompany : sefCompanies) {
            NbsCompany nbsCompany = nbsCompaniesById.get(sefCompany.vatRegistrationCode + "-" + sefCompany.registrationCode);
            if (nbsCompany == null) {
                Company company = new Company();
                company.name = sefCompany.name;
                company.taxId = sefCompany.vatRegistrationCode;
                company.registrationId = sefCompany.registrationCode;
                company.budgetId = sefCompany.budgetCompanyNumber;
                companies.add(company);
            }
        }

        // Sorted by name, then taxId, registrationId and budgetId.
        companies.sort(Comparator
            .comparing(Company::getName)
            .thenComparing(Company::getTaxId)
            .thenComparing(Company::getRegistrationId)
            .thenComparing(Company::getBudgetId)
        );

        // The full list is logged before the cut.
        logger.debug(Utils.toJson(companies));
        // At most the first 100 sorted entries are returned; for example, 250 matches give entries
        // 0 to 99, as a subList view of the linked list.
        return companies.subList(0, Math.min(companies.size(), 100));
    }

}
