/*
 * Profile and settings of a logged-in driver: templates, preferences, payment gateways, balance,
 * number, call sign, car and flags.
 */
package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;
import java.util.List;

public class DriverInfo implements Serializable {

	public SmsTemplates SmsTemplates;

	public Preferences Preferences;

	public List<PaymentGateway> PaymentGateways;

	public Balance Balance = null;

	public zalsaLix.ApiRequest.Objects.PhoneNumber Number = null;

	public zalsaLix.ApiRequest.Objects.CallSign CallSign = null;

	public zalsaLix.ApiRequest.Objects.Car Car = null;

	public boolean CanSeeClientNumber;

	public long DriverId;

	public String FirstName;

	public String LastName;

	public boolean SelfNotify_AcceptClient;

	/**
	 * A boxed Integer, so it can be null when no delay is given.
	 */
	public Integer TaxiRequestDelay;

	public boolean IsRadiusConfiguredByOperator;

	public Balance getBalance() {
		return Balance;
	}

	public Car getCar() {
		return Car;
	}

	public PhoneNumber getPhoneNumber() {
		return Number;
	}

	public boolean isSmsNotifyOnAcceptEnabled() {
		// True only when the driver opted in and an accept-client template exists and is not
		// empty. A null SmsTemplates or template gives false instead of throwing.
		return SelfNotify_AcceptClient &&
				SmsTemplates != null &&
				SmsTemplates.getAcceptClientTemplate() != null &&
				SmsTemplates.getAcceptClientTemplate().length() > 0;
	}

	public SmsTemplates getSmsTemplates() {
		return SmsTemplates;
	}

	public List<PaymentGateway> getPaymentGateways() {
		return PaymentGateways;
	}

	public Integer getTaxiRequestDelay() {
		return TaxiRequestDelay;
	}

	public boolean isRadiusConfiguredByOperator() {
		return IsRadiusConfiguredByOperator;
	}
}
