# At event 33 the lake is cleared and the hero is set down before him: he speaks,
# then fights (unless mapinit, on a later entry, has placed him already).
cmp H事件 L33
jne beaten
cmp N暗黑武士 L2
jeq plain
text 暗黑武士：是你在湖畔捣乱？受死吧！
set N暗黑武士 L2
boss 暗黑武士 16 20
close
halt
beaten:
cmp H事件 L34
jne plain
done 暗黑武士
text 暗黑武士：我被黑暗蒙蔽了双眼。
set H事件 L35
text 暗黑武士：这一切都是酒馆老板娘搞的鬼。
set H事件 L36
text 暗黑武士：她就躲在峡谷的酒馆废墟里。
set H事件 L37
text 暗黑武士：北边去峡谷的路已经为你打开。
set H事件 L38
close
halt
plain:
text 暗黑武士：黑暗终将笼罩大地。
close
halt
