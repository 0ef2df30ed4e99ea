-- The tables that the upgrade services read and write, with the columns that their SQL and the ORM mapping name.

-- DeclareDraftUpgradeService
create table if not exists t_tctb_declare_main (fid bigint primary key, fcreatorid bigint, fcreatetime timestamp,
    fmodifierid bigint, fmodifytime timestamp, fskssqq timestamp, fskssqz timestamp, forgid bigint,
    fnsrtype varchar, fdatatype varchar, fbillstatus varchar, fdeclarestatus varchar);
create table if not exists t_tcsd_contract_summary (ftaxitem bigint, fpaytaxcount decimal(23, 2),
    fdeduamount decimal(23, 2), forgid bigint, fskssqq timestamp, fskssqz timestamp);
create table if not exists t_tcsd_money_book_summary (ftaxitem bigint, fpaytaxcount decimal(23, 2),
    fdeduamount decimal(23, 2), forgid bigint, fskssqq timestamp, fskssqz timestamp);
create table if not exists t_tcsd_applicable_small (fsbbid varchar, fewblxh varchar, fsfysxgmjzzzc varchar,
    freductionratio decimal(23, 2));
create table if not exists t_tcsd_draft_zlb (fid bigint primary key, fbillno varchar, fbillstatus varchar,
    fcreatorid bigint, fcreatetime timestamp, fmodifierid bigint, fmodifytime timestamp, fstartdate timestamp,
    fenddate timestamp, forgid bigint, fsfxgmjz varchar, fjzbl decimal(23, 2));
create table if not exists t_tcsd_draft_zlb_entry (fid bigint, fentryid bigint primary key, fseq int,
    ftaxitem bigint, fynse decimal(23, 2), fyjse decimal(23, 2), fjmse decimal(23, 2), fzzsxgmjze decimal(23, 2),
    fbqybtse decimal(23, 2));
create table if not exists t_tctb_draft_main (fid bigint primary key, fbillno varchar, fbillstatus varchar,
    fcreatetime timestamp, fcreatorid bigint, fmodifytime timestamp, fmodifierid bigint, forgid bigint,
    ftemplatetype varchar, fstatus varchar, fstartdate timestamp, fenddate timestamp, ftype varchar);
create table if not exists t_tcsd_draft_entry (fid bigint, fentryid bigint primary key, fseq int,
    fbqybtse decimal(23, 2), fbqynse decimal(23, 2), fbqyjse decimal(23, 2), fbqjmse decimal(23, 2));

-- InvoiceTypeUpgradeService, InvoiceNameUpgradeService, RuleDeclareTypeUpgradeService
create table if not exists t_bd_invoicetype (fid bigint primary key, fnumber varchar, fname varchar);
create table if not exists t_tcsd_rule_zjzb (fid bigint primary key, forgid bigint, ftaxitemid bigint, fdeclaretype varchar);
create table if not exists t_tcsd_rule_cqzysj (fid bigint primary key, forgid bigint, ftaxitemid bigint, fdeclaretype varchar);
create table if not exists t_tcsd_rule_yshtpz (fid bigint primary key, forgid bigint, ftaxitemid bigint, fdeclaretype varchar);
create table if not exists t_tcsd_rule_entry (fid bigint, fentryid bigint primary key, ftable bigint,
    ffiltercondition varchar, ffconditionjson varchar);
create table if not exists t_tctb_tax_main (fid bigint primary key, forgid bigint, ftaxationsys int);
create table if not exists t_tctb_yhs_entry (fid bigint, fperiod varchar, fdeclaretype varchar, ftaxrateid bigint,
    feffectivedate timestamp, fexpirydate timestamp);
