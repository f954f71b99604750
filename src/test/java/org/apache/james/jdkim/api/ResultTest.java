package org.apache.james.jdkim.api;

import static org.assertj.core.api.Assertions.assertThat;

import org.apache.james.jdkim.tagvalue.SignatureRecordImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ResultTest {

    @Before
    public void disableStrictValidation() {
        System.setProperty("james.jdkim.strict.validation", "false");
    }

    @After
    public void restoreStrictValidation() {
        System.clearProperty("james.jdkim.strict.validation");
    }

    @Test
    public void headerTextShouldKeepTokensUnquoted() {
        SignatureRecord sr = new SignatureRecordImpl("v=1; a=rsa-sha256; d=example.com; s=sel; h=from; bh=AAAA; b=keocS8z7y+utXXXX");
        Result result = new Result(sr);
        assertThat(result.getHeaderTextWithReason())
            .isEqualTo("dkim=pass header.d=example.com header.s=sel header.b=keocS8z7y+ut reason=\"valid signature\"");
    }

    @Test
    public void headerTextShouldQuoteSenderValues() {
        SignatureRecord sr = new SignatureRecordImpl("v=1; a=rsa-sha256; d=example.com; s=sel; h=from; bh=AAAA; b=AA\"A") {

            @Override
            public CharSequence getSelector() {
                return "s\"el";
            }
        };
        Result result = new Result("Invalid DKIM-Signature version (expected '1'): 1\" x=\"", "", sr, Result.Type.FAIL);
        assertThat(result.getHeaderText())
            .isEqualTo("dkim=fail header.d=example.com header.s=\"s\\\"el\" header.b=\"AA\\\"A\"");
        assertThat(result.getHeaderTextWithReason()).endsWith("reason=\"Invalid DKIM-Signature version (expected '1'): 1\\\" x=\\\"\"");
    }

    @Test
    public void headerTextShouldQuoteEmptyValues() {
        SignatureRecord sr = new SignatureRecordImpl("v=1; a=rsa-sha256; d=example.com; s=sel; h=from; bh=AAAA; b=") {

            @Override
            public CharSequence getDToken() {
                return "";
            }

            @Override
            public CharSequence getSelector() {
                return "";
            }
        };
        Result result = new Result("error", "", sr, Result.Type.FAIL);
        assertThat(result.getHeaderText()).isEqualTo("dkim=fail header.d=\"\" header.s=\"\" header.b=\"\"");
    }

    @Test
    public void headerTextShouldDropControlCharactersAndFolding() {
        SignatureRecord sr = new SignatureRecordImpl("v=1; a=rsa-sha256; d=x.example; s=sel; h=from; bh=AAAA; b=AAAA") {

            @Override
            public CharSequence getDToken() {
                return "(\u0001.example";
            }

            @Override
            public CharSequence getSelector() {
                return "se\r\n l\u007f";
            }

            @Override
            public CharSequence getRawSignature() {
                return "AAAA\r\n BBBB\r\n\tCCCC\u0001DDDD";
            }
        };
        Result result = new Result("bad \\ value\r\n \u007f\"", "", sr, Result.Type.FAIL);
        assertThat(result.getHeaderTextWithReason())
            .isEqualTo("dkim=fail header.d=\"(.example\" header.s=\"se l\" header.b=AAAABBBBCCCC reason=\"bad \\\\ value \\\"\"");
    }
}
