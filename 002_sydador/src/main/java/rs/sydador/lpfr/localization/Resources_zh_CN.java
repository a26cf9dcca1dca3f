/*
 * Supplies the Simplified Chinese text for the same localization keys, as a ListResourceBundle
 * that ResourceBundle.getBundle selects for the zh_CN locale. Keys and their grouping follow the
 * Serbian bundle, while the values translate the labels. Provider names and the single-letter _EXT
 * codes are kept unchanged, and the LPFR and ESIR keys map to ESDC and POS.
 */
package rs.sydador.lpfr.localization;

import java.util.ListResourceBundle;

/**
 * Matched by name to language zh and country CN under the base name
 * rs.sydador.lpfr.localization.Resources, so the class and package names must stay aligned with
 * that base name.
 */
public class Resources_zh_CN extends ListResourceBundle{

	/**
	 * This bundle answers only the keys listed here. SVI_RACUNI_ISCITANI has no row in it, so a
	 * lookup for that key is passed up the parent bundle chain. If no parent defines it, the
	 * lookup raises MissingResourceException.
	 */
	@Override
	protected Object[][] getContents() {
		// Placeholders match the Serbian texts: EXIT_CONFIRMATION and both permission detail
		// strings each take one %s argument. With Sydador as the argument, EXIT_CONFIRMATION reads
		// 您确定要停止Sydador应用程序吗？. The trailing comma after the last row is allowed in a Java array
		// initializer and adds no empty row.
		return new Object[][] {
			
			// Status
			{ "STATUS_SMART_CARD_NOT_PRESENT", "安全元件不存在" },
			{ "STATUS_SMART_CARD_INITIALIZATION", "正在初始化安全元件" },
			{ "STATUS_PIN_REQUIRED", "需要PIN码" },
			{ "STATUS_RUNNING_OFFLINE", "已准备好（无互联网连接）" },
			{ "STATUS_RUNNING_ONLINE", "已准备好" },
			{ "STATUS_RUNNING_OFFLINE_WARNINGS", "已准备好（无互联网连接）- 存在警告，请检查状态" },
			{ "STATUS_RUNNING_ONLINE_WARNINGS", "已准备好 - 存在警告，请检查状态" },
			{ "STATUS_RUNNING_OFFLINE_CRITICALS", "已准备好（无互联网连接），由于关键错误，已禁用财务功能" },
			{ "STATUS_RUNNING_ONLINE_CRITICALS", "已准备好，由于关键错误，已禁用财务功能" },
			{ "STATUS_LOCAL_AUDIT_MEDIUM_PRESENT", "检测到外部存储设备" },
			{ "STATUS_LOCAL_AUDIT_IN_PROGRESS", "正在进行本地审核" },
			{ "STATUS_LOCAL_AUDIT_COMPLETED", "本地审核已完成" },
			{ "STATUS_LOCAL_AUDIT_COMPLETED_WITH_ERRORS", "本地审核过程中出现错误，请重试" },
				
			// Notification menu
			{ "NOTIFICATION_MENU_ENTER_PIN", "输入PIN码" },
			{ "NOTIFICATION_MENU_STATUS", "状态" },
			{ "NOTIFICATION_MENU_USER_DOC", "文档" },
			{ "NOTIFICATION_MENU_SETTINGS", "设置" },
			{ "NOTIFICATION_MENU_EXIT", "退出" },
			
			// Fiscal receipt
			{ "TRANSACTION_TYPE_SALE", "销售" },
			{ "TRANSACTION_TYPE_REFUND", "退款" },
			{ "TRANSACTION_TYPE_SALE_EXT", "P" },
			{ "TRANSACTION_TYPE_REFUND_EXT", "R" },
			{ "INVOICE_TYPE_NORMAL", "普通" },
			{ "INVOICE_TYPE_PROFORMA", "形式发票" },
			{ "INVOICE_TYPE_COPY", "副本" },
			{ "INVOICE_TYPE_TRAINING", "培训" },
			{ "INVOICE_TYPE_ADVANCE", "预付款" },
			{ "INVOICE_TYPE_NORMAL_EXT", "P" },
			{ "INVOICE_TYPE_PROFORMA_EXT", "R" },
			{ "INVOICE_TYPE_COPY_EXT", "K" },
			{ "INVOICE_TYPE_TRAINING_EXT", "O" },
			{ "INVOICE_TYPE_ADVANCE_EXT", "A" },
			{ "PAYMENT_TYPE_OTHER", "其他" },
			{ "PAYMENT_TYPE_CASH", "现金" },
			{ "PAYMENT_TYPE_CARD", "银行卡" },
			{ "PAYMENT_TYPE_CHECK", "支票" },
			{ "PAYMENT_TYPE_WIRE_TRANSFER", "银行转账" },
			{ "PAYMENT_TYPE_VOUCHER", "代金券" },
			{ "PAYMENT_TYPE_MOBILE_MONEY", "移动支付" },
			{ "FISKALNI_RACUN", "财政收据" },
			{ "NIJE_FISKALNI_RACUN", "这不是财政收据" },
			{ "PIB", "公司编号" },
			{ "PREDUZECE", "公司" },
			{ "MESTO_PRODAJE", "店铺" },
			{ "ADRESA", "地址" },
			{ "OPSTINA", "行政区" },
			{ "KUPAC", "买家编号" },
			{ "MESTO_TROSKA_KUPCA", "买家费用代码" }, 
			{ "ESIR_BROJ", "POS编号" },
			{ "ESIR_VREME", "POS时间" },
			{ "REFERENTNI_DOKUMENT", "参考编号" },
			{ "REFERENTNI_DATUM", "参考时间" },
			{ "KASIR", "收银员" },
			{ "ARTIKLI", "商品" },
			{ "NAZIV", "名称" },
			{ "CENA", "价格" },
			{ "KOLICINA", "数量" },
			{ "UKUPNO", "总计" },
			{ "UKUPAN_IZNOS", "总金额" },
			{ "ZA_UPLATU", "支付金额" },
			{ "POVRACAJ", "找零" },
			{ "OZNAKA", "标签" },
			{ "IME", "名字" },
			{ "STOPA", "税率" },
			{ "POREZ", "税额" },
			{ "UKUPAN_IZNOS_POREZA", "总税额" },
			{ "PFR_VREME", "SDC时间" },
			{ "PFR_BROJ_RACUNA", "SDC发票编号" },
			{ "BROJAC_RACUNA", "发票计数器" },
			{ "KRAJ_FISKALNOG_RACUNA", "财政收据结束" },

			// Audit
			{ "LOCAL_AUDIT", "本地审核" },
			{ "LOCAL_AUDIT_CONFIRM", "您确定要将数据传输到外部存储设备以进行本地审核吗？" },
			{ "LOCAL_AUDIT_DENIED", "无法访问外部存储设备。未执行本地审核。" },
			
			// Buttons
			{ "YES", "是" },
			{ "NO", "否" },
			{ "OK", "确定" },
			
			// Providers
			{ "SYDADOR", "Sydador" },
			{ "GALEB", "Galeb" },
			{ "EFISKAL", "eFiskal" },
			
			// Results
			{ "USPESNO", "成功" },
			{ "ERROR", "错误" },
			
			// LPFR
			{ "LPFR", "ESDC" },
			{ "ESIR", "POS" },
			
			// Alerts
			{ "CONFIRMATION", "确认" },
			{ "START_ERROR", "启动应用程序时发生错误。请确保没有其他实例正在运行，然后重试。" },
			{ "EXIT_CONFIRMATION", "您确定要停止%s应用程序吗？" },
			
			// Backup
			{ "BACKUP", "备份" },
			{ "BACKUP_PREPARING", "正在备份" },
			{ "BACKUP_SUCCESS", "备份文件已成功创建。" },
			{ "BACKUP_ERROR", "准备备份文件时发生错误。" },
			
			// Permissions
			{ "PERMISSIONS", "需要额外权限" },
			{ "PERMISSIONS_DETAILS", "为了使用%s LPFR应用程序的所有功能，请在接下来的屏幕中授予额外权限。" },
			{ "PERMISSIONS_DENIED", "已拒绝应用程序的额外权限" },
			{ "PERMISSIONS_DENIED_DETAILS", "您已拒绝%s LPFR的额外权限，某些功能将被禁用。您是否想授予额外权限或继续使用受限功能？" },
			{ "PERMISSIONS_GRANT", "授予权限" },
			{ "PROCEED", "继续" },
			
			// Status details
			{ "STATUS_PAGE", "状态页面" },
			
			// Local audit
			{ "IZNOS_ZA_ISCITAVANJE", "审核金额" },
		
		};
	}
}
