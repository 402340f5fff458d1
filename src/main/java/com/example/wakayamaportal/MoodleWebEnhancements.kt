/*
 * Injects JavaScript into Moodle pages shown in a WebView to adjust layout, report clicked
 * activity titles back to the app, and put a confirmation step in front of final submit actions.
 * Each injector runs a self-contained script through evaluateJavascript and guards against double
 * installation with an element id or a window flag, so a repeat call on the same document does
 * nothing, while a new page load starts without those guards. The URL predicates decide which
 * pages get the submit guard, and callers decide when to add or clear the assignment styles. The
 * title tracker depends on the page exposing an AndroidBridge object with
 * rememberMoodleActivityTitle.
 */
package com.example.wakayamaportal

import android.webkit.WebView

/**
 * Lifts drawer and popover panels 60px off the bottom with !important rules, and lets their height
 * size to content; the fixed style id means repeated calls add only one copy, and a null view
 * makes the call a no-op.
 */
fun injectMoodleStyles(view: WebView?) {
    view?.evaluateJavascript("""
        (function() {
            if (document.getElementById('pelbenix-moodle-style')) return;
            var s = document.createElement('style');
            s.id = 'pelbenix-moodle-style';
            s.textContent = '.drawer, #nav-drawer, [data-region="right-hand-drawer"], .popover-region-container, .message-drawer { bottom: 60px !important; height: auto !important; }';
            document.head.appendChild(s);
        })();
    """.trimIndent(), null)
}

/**
 * Adds one capture-phase click listener per document, so clicks are seen even if handlers on the
 * link stop bubbling. For links whose href matches the module, file, video or resource pattern, it
 * sends a title and the absolute href to the bridge. The title is the link's text after stripping
 * screen-reader-only and aria-hidden nodes from a clone, then its title or aria-label, then the
 * first name-like element in the nearest activity, list item, section or article. Whitespace runs
 * collapse to one space and empty titles are not sent. Without a bridge the flag stays unset, so a
 * later call can still install.
 */
fun injectMoodleActivityTitleTracker(view: WebView?) {
    view?.evaluateJavascript("""
        (function() {
            if (window.__pelbenixMoodleActivityTitleInstalled || !window.AndroidBridge) return;
            window.__pelbenixMoodleActivityTitleInstalled = true;
            function clean(value) {
                return (value || '').replace(/\s+/g, ' ').trim();
            }
            function visibleAnchorText(anchor) {
                var clone = anchor.cloneNode(true);
                Array.prototype.forEach.call(clone.querySelectorAll('.accesshide, .sr-only, [aria-hidden="true"]'), function(node) {
                    node.remove();
                });
                return clean(
                    clone.innerText ||
                    clone.textContent ||
                    anchor.getAttribute('title') ||
                    anchor.getAttribute('aria-label') ||
                    ''
                );
            }
            function activityTitle(anchor) {
                var direct = visibleAnchorText(anchor);
                if (direct) return direct;
                var scoped = anchor.closest && anchor.closest('.activity, .activity-item, .modtype_resource, .modtype_url, li, section, article');
                var named = scoped && scoped.querySelector ? scoped.querySelector('.instancename, .activityname, .aalink, h1, h2, h3, a') : null;
                return clean(
                    (named && (named.innerText || named.textContent || named.getAttribute('title') || named.getAttribute('aria-label'))) ||
                    ''
                );
            }
            document.addEventListener('click', function(event) {
                var anchor = event.target && event.target.closest ? event.target.closest('a[href]') : null;
                if (!anchor || !anchor.href) return;
                if (!/\/mod\/|pluginfile\.php|mediasite|video|movie|contents|resource/i.test(anchor.href)) return;
                var title = activityTitle(anchor);
                if (title) window.AndroidBridge.rememberMoodleActivityTitle(title, anchor.href);
            }, true);
        })();
    """.trimIndent(), null)
}

/**
 * Keeps file pickers and assignment boxes within the viewport width, gives upload buttons and file
 * inputs at least 42px height and file areas 140px, and lets responsive tables scroll sideways;
 * clearMoodleAssignmentStyles removes these rules by the same id.
 */
fun injectMoodleAssignmentStyles(view: WebView?) {
    view?.evaluateJavascript("""
        (function() {
            if (document.getElementById('pelbenix-moodle-assignment-style')) return;
            var s = document.createElement('style');
            s.id = 'pelbenix-moodle-assignment-style';
            s.textContent = [
                '.filemanager,.filepicker,.fp-content,.fp-navbar,.fp-restrictions{box-sizing:border-box!important;}',
                '.filemanager,.filepicker{max-width:100%!important;}',
                '.filemanager-container,.filemanager-loading,.filemanager-updating{min-height:140px!important;}',
                '.fp-btn-choose,.fp-upload-btn,.filemanager .btn,.filepicker .btn,input[type="file"]{min-height:42px!important;}',
                '.path-mod-assign .submissionstatus,.path-mod-assign .submissionlinks,.path-mod-assign .box,.path-mod-assign .boxaligncenter{max-width:100%!important;}',
                '.path-mod-assign table,.path-mod-assign .generaltable{max-width:100%;}',
                '.path-mod-assign .table-responsive{overflow-x:auto;}'
            ].join('');
            document.head.appendChild(s);
        })();
    """.trimIndent(), null)
}

/**
 * Removes the assignment rules from the current document without a reload; if the element was
 * never added, nothing happens.
 */
fun clearMoodleAssignmentStyles(view: WebView?) {
    view?.evaluateJavascript("""
        (function() {
            var s = document.getElementById('pelbenix-moodle-assignment-style');
            if (s) s.remove();
        })();
    """.trimIndent(), null)
}

/**
 * Substring checks ignore case and look anywhere in the URL, so a path segment inside a query
 * string also matches.
 */
fun isMoodleInteractionPage(url: String): Boolean {
    return url.contains("/mod/quiz/", ignoreCase = true) ||
        url.contains("/mod/assign/", ignoreCase = true) ||
        url.contains("/mod/feedback/", ignoreCase = true)
}

/**
 * Same checks as isMoodleInteractionPage with quiz paths left out.
 */
fun isMoodleAssignmentOrFeedbackPage(url: String): Boolean {
    return url.contains("/mod/assign/", ignoreCase = true) ||
        url.contains("/mod/feedback/", ignoreCase = true)
}

/**
 * On confirm, the dialog marks the form as submitting so intercept lets the form through, copies
 * the submitter's name and value into a single hidden input because a programmatic submit sends no
 * submitter, removes the overlay and calls HTMLFormElement.prototype.submit, which fires no submit
 * event and still works when a control named submit shadows form.submit. Cancel removes the
 * overlay and restores page scrolling. Install runs at once and again after 500ms and 1500ms to
 * catch forms rendered later; a data attribute stops a form from getting listeners twice.
 */
fun injectMoodleQuizSubmitFix(view: WebView?, url: String) {
    // URLs outside quiz, assignment and feedback modules return before any script is sent, for
    // example a course view page.
    if (!isMoodleInteractionPage(url)) return
    // Quiz pages other than the attempt summary are left untouched.
    if (url.contains("/mod/quiz/", ignoreCase = true) &&
        !url.contains("/mod/quiz/summary.php", ignoreCase = true)
    ) return
    // A form is targeted when it is the quiz finish form (summary page, action to
    // processattempt.php, finishattempt=1 and sesskey inputs) or has a submit button whose
    // whitespace-free text matches one of the encoded labels for the current module; on assignment
    // pages two other labels exclude a button first. Capture-phase listeners on the form's submit
    // and on each matched button cancel the event and open the overlay. Clicks on non-matching
    // buttons pass through unless the form is the quiz finish form, and a submit event with no
    // submitter is always intercepted.
    view?.evaluateJavascript("""
        (function() {
            if (window.__pelbenixQuizSubmitFixInstalled) return;
            window.__pelbenixQuizSubmitFixInstalled = true;
            var pageUrl = location.href;

            function jp(value) {
                return decodeURIComponent(value);
            }

            function textOf(element) {
                return ((element && (element.innerText || element.value || element.getAttribute('aria-label'))) || '')
                    .replace(/\s+/g, '')
                    .trim();
            }

            function isQuizFinishForm(form) {
                return pageUrl.indexOf('/mod/quiz/summary.php') !== -1 &&
                    (form.action || '').indexOf('/mod/quiz/processattempt.php') !== -1 &&
                    form.querySelector('input[name="finishattempt"][value="1"]') &&
                    form.querySelector('input[name="sesskey"]');
            }

            function isCriticalSubmitButton(button) {
                var text = textOf(button);
                if (!text) return false;
                if (text.indexOf(jp('%E3%81%99%E3%81%B9%E3%81%A6%E3%81%AE%E8%A7%A3%E7%AD%94%E3%82%92%E9%80%81%E4%BF%A1')) !== -1) return true;
                if (text.indexOf(jp('%E9%80%81%E4%BF%A1%E3%81%97%E3%81%A6%E7%B5%82%E4%BA%86')) !== -1) return true;
                if (pageUrl.indexOf('/mod/assign/') !== -1) {
                    if (text.indexOf(jp('%E7%B7%A8%E9%9B%86')) !== -1) return false;
                    if (text.indexOf(jp('%E4%BF%9D%E5%AD%98')) !== -1) return false;
                    return text === jp('%E6%8F%90%E5%87%BA%E3%81%99%E3%82%8B') ||
                        text.indexOf(jp('%E8%AA%B2%E9%A1%8C%E3%82%92%E6%8F%90%E5%87%BA')) !== -1 ||
                        text.indexOf(jp('%E6%8F%90%E5%87%BA%E3%82%92%E7%A2%BA%E5%AE%9A')) !== -1;
                }
                if (pageUrl.indexOf('/mod/feedback/') !== -1) {
                    return text.indexOf(jp('%E5%9B%9E%E7%AD%94%E3%82%92%E9%80%81%E4%BF%A1')) !== -1 ||
                        text === jp('%E9%80%81%E4%BF%A1%E3%81%99%E3%82%8B');
                }
                return false;
            }

            function submitButtons(form) {
                return Array.prototype.slice.call(form.querySelectorAll('button[type="submit"], input[type="submit"], button:not([type])'));
            }

            function targetButtons(form) {
                var buttons = submitButtons(form).filter(isCriticalSubmitButton);
                if (!buttons.length && isQuizFinishForm(form)) {
                    buttons = submitButtons(form);
                }
                return buttons;
            }

            function findTargetForms() {
                return Array.prototype.slice.call(document.querySelectorAll('form')).filter(function(form) {
                    return isQuizFinishForm(form) || targetButtons(form).length > 0;
                });
            }

            function dialogTitle(form) {
                if (pageUrl.indexOf('/mod/assign/') !== -1) {
                    return jp('%E8%AA%B2%E9%A1%8C%E3%82%92%E6%8F%90%E5%87%BA%E3%81%97%E3%81%BE%E3%81%99%E3%81%8B%EF%BC%9F');
                }
                if (pageUrl.indexOf('/mod/feedback/') !== -1) {
                    return jp('%E5%9B%9E%E7%AD%94%E3%82%92%E9%80%81%E4%BF%A1%E3%81%97%E3%81%BE%E3%81%99%E3%81%8B%EF%BC%9F');
                }
                return jp('%E8%A7%A3%E7%AD%94%E3%82%92%E9%80%81%E4%BF%A1%E3%81%97%E3%81%A6%E7%B5%82%E4%BA%86%E3%81%97%E3%81%BE%E3%81%99%E3%81%8B%EF%BC%9F');
            }

            function removeDialog() {
                var old = document.getElementById('pelbenix-quiz-submit-confirm');
                if (old) old.remove();
                document.documentElement.style.overflow = '';
                document.body.style.overflow = '';
            }

            function rememberSubmitter(form, submitter) {
                if (!submitter || !submitter.name) return;
                Array.prototype.slice.call(form.querySelectorAll('input[data-pelbenix-submit-value="1"]')).forEach(function(old) {
                    old.remove();
                });
                var hidden = document.createElement('input');
                hidden.type = 'hidden';
                hidden.name = submitter.name;
                hidden.value = submitter.value || '';
                hidden.setAttribute('data-pelbenix-submit-value', '1');
                form.appendChild(hidden);
            }

            function showDialog(form, submitter) {
                removeDialog();
                document.documentElement.style.overflow = 'hidden';
                document.body.style.overflow = 'hidden';

                var overlay = document.createElement('div');
                overlay.id = 'pelbenix-quiz-submit-confirm';
                overlay.setAttribute('role', 'dialog');
                overlay.setAttribute('aria-modal', 'true');
                overlay.style.cssText = [
                    'position:fixed',
                    'inset:0',
                    'z-index:2147483647',
                    'background:rgba(15,23,42,.58)',
                    'display:flex',
                    'align-items:center',
                    'justify-content:center',
                    'padding:22px',
                    'box-sizing:border-box'
                ].join(';');

                var panel = document.createElement('div');
                panel.style.cssText = [
                    'width:min(440px,100%)',
                    'background:#fff',
                    'color:#111827',
                    'border-radius:14px',
                    'box-shadow:0 24px 70px rgba(0,0,0,.34)',
                    'padding:22px',
                    'font-family:system-ui,-apple-system,BlinkMacSystemFont,"Segoe UI",sans-serif',
                    'box-sizing:border-box'
                ].join(';');

                var title = document.createElement('div');
                title.textContent = dialogTitle(form);
                title.style.cssText = 'font-size:18px;font-weight:700;line-height:1.45;margin-bottom:10px;';

                var body = document.createElement('div');
                body.textContent = jp('%E9%80%81%E4%BF%A1%E5%BE%8C%E3%81%AF%E8%A7%A3%E7%AD%94%E3%82%92%E5%A4%89%E6%9B%B4%E3%81%A7%E3%81%8D%E3%81%BE%E3%81%9B%E3%82%93%E3%80%82Moodle%E3%81%AE%E6%AD%A3%E8%A6%8F%E3%83%95%E3%82%A9%E3%83%BC%E3%83%A0%E3%81%8B%E3%82%89%E9%80%81%E4%BF%A1%E3%81%97%E3%81%BE%E3%81%99%E3%80%82');
                body.style.cssText = 'font-size:14px;line-height:1.65;color:#374151;margin-bottom:18px;';

                var actions = document.createElement('div');
                actions.style.cssText = 'display:flex;gap:10px;justify-content:flex-end;flex-wrap:wrap;';

                var cancel = document.createElement('button');
                cancel.type = 'button';
                cancel.textContent = jp('%E3%82%AD%E3%83%A3%E3%83%B3%E3%82%BB%E3%83%AB');
                cancel.style.cssText = 'border:1px solid #d1d5db;background:#fff;color:#111827;border-radius:8px;padding:10px 14px;font-size:14px;font-weight:700;';
                cancel.addEventListener('click', removeDialog);

                var submit = document.createElement('button');
                submit.type = 'button';
                submit.textContent = jp('%E9%80%81%E4%BF%A1%E3%81%99%E3%82%8B');
                submit.style.cssText = 'border:0;background:#2563eb;color:#fff;border-radius:8px;padding:10px 16px;font-size:14px;font-weight:700;';
                submit.addEventListener('click', function() {
                    submit.disabled = true;
                    submit.textContent = jp('%E9%80%81%E4%BF%A1%E4%B8%AD...');
                    form.dataset.pelbenixQuizSubmitting = '1';
                    rememberSubmitter(form, submitter || form.__pelbenixSubmitter);
                    removeDialog();
                    HTMLFormElement.prototype.submit.call(form);
                });

                actions.appendChild(cancel);
                actions.appendChild(submit);
                panel.appendChild(title);
                panel.appendChild(body);
                panel.appendChild(actions);
                overlay.appendChild(panel);
                document.body.appendChild(overlay);
                submit.focus();
            }

            function install() {
                findTargetForms().forEach(function(form) {
                    if (form.dataset.pelbenixQuizSubmitFix === '1') return;
                    var buttons = targetButtons(form);
                    if (!buttons.length) return;
                    form.dataset.pelbenixQuizSubmitFix = '1';

                    function intercept(event) {
                        if (form.dataset.pelbenixQuizSubmitting === '1') return;
                        var submitter = event.submitter || event.currentTarget || form.__pelbenixSubmitter || buttons[0];
                        if ((event.type === 'click' || event.submitter) && !isCriticalSubmitButton(submitter) && !isQuizFinishForm(form)) return;
                        event.preventDefault();
                        event.stopPropagation();
                        if (event.stopImmediatePropagation) event.stopImmediatePropagation();
                        form.__pelbenixSubmitter = submitter;
                        showDialog(form, submitter);
                    }

                    form.addEventListener('submit', intercept, true);
                    buttons.forEach(function(button) {
                        button.addEventListener('click', intercept, true);
                    });
                });
            }

            install();
            setTimeout(install, 500);
            setTimeout(install, 1500);
        })();
    """.trimIndent(), null)
}
