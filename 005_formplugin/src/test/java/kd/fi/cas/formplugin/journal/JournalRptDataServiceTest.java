/*
 * Calls JournalRptDataService directly, as another application would, with a parameter map. The
 * map names the bank journal report form, org, opening org, currency, a date range and a print
 * template id. The test checks that one file comes back, reads it from the temp file cache by the
 * returned key and looks for the journal's description in its UTF-8 text. It then drops the
 * template id and expects a KDBizException.
 */
package kd.fi.cas.formplugin.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.service.JournalRptDataService;
import kd.fi.cas.formplugin.Rows;

/** Another application asks for the bank journal report of an opening org, printed with a template: the printed file's path. */
class JournalRptDataServiceTest {

    @Test
    void theReportIsPrintedToAFileAndWithoutATemplateRefused() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DataStore.clear();
        DynamicObject cny = Rows.stored("bd_currency", "number", "CNY", "name", "Yuan", "amtprecision", 2);
        DynamicObject org = Rows.stored("bos_org", "number", "O1", "name", "Head");
        DynamicObject periodType = Rows.stored("bd_periodtype", "number", "PT");
        DynamicObject period = Rows.stored("bd_period", "periodtype", periodType, "periodyear", 2024, "periodnumber", 3,
                "begindate", day.parse("2024-03-01"), "enddate", day.parse("2024-03-31"), "isadjustperiod", "0");
        Rows.stored("cas_cashmgtinit", "org", org, "periodtype", periodType, "currentperiod", period, "startperiod", period,
                "isfinishinit", true, "startdate", day.parse("2024-03-01"));
        // The account lists CNY in its currency entry and is opened by Head, which matches the
        // openorg and currency filters below.
        DynamicObject bank = Rows.of("bd_accountbanks", "number", "6222", "name", "Main", "company", org, "openorg", org, "acctstatus", "normal");
        bank.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
        DataStore.put("bd_accountbanks", bank);
        // The description "sales receipt" is the text the printed file is later searched for.
        Rows.stored("cas_bankjournal", "org", org, "accountbank", bank, "currency", cny, "period", period, "bookdate", day.parse("2024-03-12"),
                "bizdate", day.parse("2024-03-12"), "createtime", day.parse("2024-03-12"), "debitamount", new BigDecimal("300"),
                "creditamount", BigDecimal.ZERO, "description", "sales receipt", "source", "1", "sourcebillid", 0L);
        // The template id stored here is the one passed as templateId.
        Rows.stored("bos_manageprinttpl", "printtplid", "TPL-BJ01", "type", "A");
        Map<String, Object> params = new HashMap<>();
        params.put("formid", "cas_bankjournalformrpt");
        // Org, opening org and currency are passed as lists of ids.
        params.put("org", Arrays.asList(org.getPkValue()));
        params.put("openorg", Arrays.asList(org.getPkValue()));
        params.put("currency", Arrays.asList(cny.getPkValue()));
        // queryorgtype "openorg" selects accounts by the org that opened them.
        params.put("queryorgtype", "openorg");
        params.put("datetype", 2);
        params.put("begindate", day.parse("2024-03-11"));
        params.put("enddate", day.parse("2024-03-15"));
        params.put("templateId", "TPL-BJ01");

        Set<String> files = new JournalRptDataService().getJournalRptDataFileUrl(params);

        // One org with one account gives one file.
        assertEquals(1, files.size());
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Each returned string is a key into the temp file cache; try-with-resources closes the
        // stream.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(files.iterator().next())) {
            // Copies the file byte by byte until read returns -1.
            for (int b; (b = in.read()) >= 0; ) {
                text.write(b);
            }
        }
        assertTrue(new String(text.toByteArray(), StandardCharsets.UTF_8).contains("sales receipt"));
        // The same map is reused without its template id while the stored journal data stays
        // unchanged, so the refusal comes from the missing template alone.
        params.remove("templateId");
        assertThrows(KDBizException.class, () -> new JournalRptDataService().getJournalRptDataFileUrl(params));
    }
}
