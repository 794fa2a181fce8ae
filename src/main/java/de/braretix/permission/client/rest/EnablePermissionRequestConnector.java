/*
 * Meta-annotation for configuration types or other annotations whose Spring @Import registers
 * JustPermissionRequestConnector as a bean wherever it is applied.
 */
package de.braretix.permission.client.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target({ElementType.ANNOTATION_TYPE, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import(JustPermissionRequestConnector.class)
public @interface EnablePermissionRequestConnector {}
