/*
 * Builds a click handler that reads a topic, a QoS and an optional shared group from form fields
 * and validates them. It then writes an audit entry and sends a subscription-add request to the
 * owning node through the cluster channel, blocking until the request completes before it reloads
 * the page. A null sharedGroupField selects the plain-subscription path; otherwise the topic is
 * wrapped in a shared-subscription prefix. A validation failure returns early, so the page stays
 * as it is with the offending field highlighted and focused.
 */
package app.ui.button;

import annotations.Nullable;
import app.model.ClientSessionSubscriptionAddRequest;
import app.ui.client.ClientDetailHelper.QualityOfService;
import audit.AuditLog;
import channel.Channel2;
import com.google.common.util.concurrent.Futures;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import subscription.Subscription;
import mqtt.Qos;
import util.TopicUtils;

/**
 * Button that validates the form fields, stores a subscription for the client at the node that owns
 * it (as an MQTT SUBSCRIBE does), logs it to the audit log and reloads the page.
 */
public class AddSubscriptionButton extends Button {

	public AddSubscriptionButton(ComboBox qosBox, Channel2 cluster, String owner, TextField topicField, @Nullable TextField sharedGroupField, String clientId, Label topicValidation, @Nullable Label sharedGroupValidation) {
		super("Add Subscription");
		setIcon(FontAwesome.PLUS_CIRCLE);
		setStyleName("hmq-content-button");
		addClickListener(new ClickListener() {

			@Override
			public void buttonClick(ClickEvent event) {
				// The combo box value is cast to QualityOfService, so the box must hold only those
				// items and must have a selection.
				Qos qos = QualityOfService.toQos((QualityOfService) qosBox.getValue());
				String topic = topicField.getValue();
				if (!validateTopicInput(topic, topicValidation, topicField))
					return;
				UI ui = getUI();
				if(sharedGroupField == null){
					Subscription sub = new Subscription(topic, qos);
					AuditLog.log(ui,"Added subscription with topic \"{}\" and qos {} for client with id \"{}\"",
								 topic, qos.getValue(), clientId);
					subscribe(sub);
				} else {
					String sharedGroup = sharedGroupField.getValue();
					if (!validateSharedGroup(sharedGroupField, sharedGroupValidation, sharedGroup))
						return;
					// For group "g1" and topic "a/b" this yields "$share/g1/a/b"; the group check
					// rejects '/', so the group cannot add extra topic levels.
					String topicToSubscribe = "$share/" + sharedGroup + "/" + topic;
					AuditLog.log(ui,"Added shared subscription with topic \"{}\" and qos {} for client with id \"{}\"",
								 topicToSubscribe, qos.getValue(), clientId);
					Subscription sub = new Subscription(topicToSubscribe, qos);
					subscribe(sub);
				}
				// Reached only after the request future completes; if the request failed,
				// getUnchecked throws and the page is not reloaded.
				ui.getPage().reload();
			}

			private void subscribe(Subscription sub) {
				// Blocks the UI thread until the owner node answers. The reply is mapped to null
				// because only completion matters, and the current time is sent as the request
				// timestamp.
				Futures.getUnchecked(cluster.send(new ClientSessionSubscriptionAddRequest(System.currentTimeMillis(), clientId, sub),
						owner, Object.class).map(ignored -> null));
			}

			private boolean validateTopicInput(String topic, Label topicValidation, TextField topicField) {
				if (!validateTopic(topic, topicValidation)){
					topicField.addStyleName("hmq-invalid-input");
					topicField.focus();
					return false;
				}
				topicField.removeStyleName("hmq-invalid-input");
				topicValidation.setValue("");
				return true;
			}
			
			private boolean validateSharedGroup(TextField sharedGroupField, Label sharedGroupValidation, String sharedGroup){
				// With no validation label, the group is accepted without any check, even when it
				// is empty.
				if (sharedGroupValidation != null) {
					if (sharedGroup.isEmpty()) {
						sharedGroupValidation.setValue("Shared Group may not be empty !");
						sharedGroupField.addStyleName("hmq-invalid-input");
						sharedGroupField.focus();
						return false;
					}
					else if (sharedGroup.contains("/")) {
						sharedGroupValidation.setValue("Shared Group must not contain a '/' !");
						sharedGroupField.addStyleName("hmq-invalid-input");
						sharedGroupField.focus();
						return false;
					}else{
						sharedGroupField.removeStyleName("hmq-invalid-input");
				}				
			} 
			return true;
		}
			
			
			private boolean validateTopic(String topic, Label topicValidation) {
				if (!TopicUtils.isValid(topic)) {
					topicValidation.setValue("Topic not valid !");
					return false;
				}
				return true;
			}
		});
	}
}
